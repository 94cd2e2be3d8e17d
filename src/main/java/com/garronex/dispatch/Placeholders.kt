package com.garronex.dispatch

import androidx.compose.runtime.Composable
import com.garronex.dispatch.data.Incident
import com.garronex.dispatch.data.RoadConditions

@Composable fun MapScreen(incidents: List<Incident>, onBack: () -> Unit, onOpenIncident: (String) -> Unit) {}
@Composable fun SettingsScreen(onBack: () -> Unit) {}
