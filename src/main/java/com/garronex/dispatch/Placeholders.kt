package com.garronex.dispatch

import androidx.compose.runtime.Composable
import com.garronex.dispatch.data.Incident
import com.garronex.dispatch.data.RoadConditions

@Composable fun DispatchRoot() {}
@Composable fun HomeScreen(incidents: List<Incident>, conditions: RoadConditions, errored: Boolean, viewers: Int,
    isPlaying: Boolean, isBuffering: Boolean, tick: Long, onToggle: () -> Unit, onSettings: () -> Unit,
    onMap: () -> Unit, onOpenIncident: (String) -> Unit) {}
@Composable fun IncidentCard(incident: Incident, tick: Long, onOpen: () -> Unit) {}
@Composable fun MapScreen(incidents: List<Incident>, onBack: () -> Unit, onOpenIncident: (String) -> Unit) {}
@Composable fun DetailScreen(id: String, incident: Incident?, onBack: () -> Unit, onPause: () -> Unit) {}
@Composable fun SettingsScreen(onBack: () -> Unit) {}
