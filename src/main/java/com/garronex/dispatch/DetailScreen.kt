package com.garronex.dispatch

import android.content.Intent
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garronex.dispatch.data.Api
import com.garronex.dispatch.data.Incident
import com.garronex.dispatch.data.TrafficCall

/**
 * One incident with its radio calls. [incident] is null until the feed has loaded it, and
 * meanwhile only its id shows. Playing a call's clip pauses the live stream first through [onPause].
 */
@Composable
fun DetailScreen(id: String, incident: Incident?, onBack: () -> Unit, onPause: () -> Unit) {
    val context = LocalContext.current
    // Null while loading; a failed request leaves failed set and the list empty.
    var calls by remember(id) { mutableStateOf<List<TrafficCall>?>(null) }
    var failed by remember(id) { mutableStateOf(false) }
    LaunchedEffect(id) {
        calls = runCatching { Api.incidentCalls(id) }.onFailure { failed = true }.getOrDefault(emptyList())
    }
    // One clip plays at a time; a new one, or leaving the screen, releases the last.
    var clip by remember { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember { mutableStateOf<String?>(null) }
    clip?.let { player -> DisposableEffect(player) { DetailClipDispose(player) } }
    val play: (String) -> Unit = { path ->
        onPause()
        clip = MediaPlayer().apply {
            runCatching {
                setDataSource(Api.clipUrl(path))
                setOnPreparedListener { start(); playing = path }
                setOnCompletionListener { playing = null }
                prepareAsync()
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            TextButton(onClick = onBack) { Text("← Back", color = Gold) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, Api.sharePage(id))
                context.startActivity(Intent.createChooser(send, "Share incident"))
            }) { Text("Share", color = Gold) }
        }
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                if (incident == null) {
                    Text("Incident $id", color = TextMain, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Details appear once the feed has this incident.", color = Muted, fontSize = 13.sp)
                } else {
                    val (status, statusColor) = statusLabel(incident.status)
                    Text(incident.type, color = TextMain, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    incident.area?.let { Text(it, color = Gold, fontSize = 14.sp) }
                    Text(status, color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    val heard = listOfNotNull(
                        ago(incident.firstHeardAt)?.let { "First heard $it" },
                        ago(incident.lastHeardAt)?.let { "last heard $it" },
                    )
                    if (heard.isNotEmpty()) Text(heard.joinToString(" · "), color = Muted, fontSize = 12.sp)
                    incident.summary?.let { Text(it, color = TextMain, fontSize = 14.sp, lineHeight = 20.sp) }
                    tones(incident)?.let { Text(it, color = Muted, fontSize = 12.sp) }
                }
            }
            item { Text("RADIO CALLS", color = Muted, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            val list = calls
            when {
                list == null -> item { Text("Loading calls…", color = Muted, fontSize = 13.sp) }
                list.isEmpty() -> item {
                    Text(if (failed) "Couldn't load the calls." else "No calls recorded for this incident.",
                        color = Muted, fontSize = 13.sp)
                }
                else -> items(list) { call -> CallRow(call, playing == call.audioPath, play) }
            }
        }
    }
}

@Composable
private fun CallRow(call: TrafficCall, playing: Boolean, onPlay: (String) -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Card) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row {
                Text(call.callType ?: "Call", color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                ago(call.timestamp)?.let { Text(it, color = Muted, fontSize = 11.sp) }
            }
            call.transcript?.let { Text(it, color = TextMain, fontSize = 13.sp, lineHeight = 18.sp) }
            call.geometry?.label?.let { Text("📍 $it", color = Gold, fontSize = 12.sp) }
            call.audioPath?.let { path ->
                TextButton(onClick = { onPlay(path) }) {
                    Text(if (playing) "♪ Playing clip" else "▶ Play clip", color = Ember)
                }
            }
        }
    }
}
