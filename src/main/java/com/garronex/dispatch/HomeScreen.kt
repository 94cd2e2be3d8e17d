package com.garronex.dispatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garronex.dispatch.data.Incident
import com.garronex.dispatch.data.RoadConditions

/**
 * Home: the header with the live audio toggle, the viewer count and the way to the map and
 * settings, then the road conditions card and one card per incident.
 */
@Composable
fun HomeScreen(
    incidents: List<Incident>,
    conditions: RoadConditions,
    errored: Boolean,
    viewers: Int,
    isPlaying: Boolean,
    isBuffering: Boolean,
    tick: Long,
    onToggle: () -> Unit,
    onSettings: () -> Unit,
    onMap: () -> Unit,
    onOpenIncident: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Laurel Dispatch", color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("$viewers listening", color = Muted, fontSize = 12.sp)
            }
            TextButton(onClick = onMap) { Text("Map", color = Gold) }
            TextButton(onClick = onSettings) { Text("Settings", color = Gold) }
        }
        Button(
            onClick = onToggle,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Ember, contentColor = Color(0xFF1A1206)),
        ) {
            // Buffering shows while the stream is wanted but not yet playing.
            Text(
                when {
                    isBuffering -> "Buffering…"
                    isPlaying -> "❚❚ Pause live audio"
                    else -> "▶ Play live audio"
                },
                fontWeight = FontWeight.Bold,
            )
        }
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { HomeRoadsItem(conditions, tick)(this) }
            if (incidents.isEmpty()) item { HomeErrorItem(errored)(this) }
            val content = IncidentItemContent(incidents, tick) { HomeIncidentClick(onOpenIncident, it)() }
            items(
                incidents.size,
                key = HomeItemKey({ it.id }, incidents),
                contentType = HomeItemContentType(HomeNoContentType, incidents),
            ) { content.Item(this, it) }
        }
    }
}
