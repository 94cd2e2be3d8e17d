package com.garronex.dispatch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garronex.dispatch.data.Incident

/** Label and colour for each incident status. */
internal fun statusLabel(status: Incident.Status): Pair<String, Color> = when (status) {
    Incident.Status.ACTIVE -> "ACTIVE" to Ember
    Incident.Status.PRESUMED -> "PRESUMED CLEARED" to Gold
    Incident.Status.CLEARED -> "CLEARED" to Color(0xFF43E08A)
}

/** How long ago [iso] was, as "5m ago" or "now"; null when unknown. */
internal fun ago(iso: String?): String? = when (val s = timeAgoShort(iso)) { "" -> null; "now" -> s; else -> "$s ago" }

/** The incident's tone pair, when it has one. */
internal fun tones(incident: Incident): String? =
    if (incident.toneA != null && incident.toneB != null) "Tones ${incident.toneA} / ${incident.toneB} Hz" else null

/** One incident in the Home feed; tapping it opens its detail. */
@Composable
fun IncidentCard(incident: Incident, tick: Long, onOpen: () -> Unit) {
    val (status, statusColor) = statusLabel(incident.status)
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(14.dp),
        color = Card,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    incident.type, color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Text(status, color = statusColor, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
            }
            incident.area?.let { Text(it, color = Gold, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp)) }
            incident.summary?.let {
                Text(it, color = TextMain, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // The wall clock is not observed by Compose; keying on tick recomputes the age.
            key(tick) {
                val meta = listOfNotNull(ago(incident.lastHeardAt ?: incident.firstHeardAt)?.let { "heard $it" }, tones(incident))
                if (meta.isNotEmpty()) {
                    Text(meta.joinToString(" · "), color = Muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}
