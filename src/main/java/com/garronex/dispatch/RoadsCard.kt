/*
 * Renders a collapsible road-conditions card from a RoadConditions snapshot, or nothing when the
 * snapshot is null. The header row takes its accent color and icon from the worst status and shows
 * the county, a summary built by headline from the counts, and the first advisory. Tapping the
 * header flips a saved open flag. When open, the roads are split into groups by their cleared,
 * longterm, planned and scope fields, and each road is drawn by RoadRow, which can expand to show
 * its reports. The tick value is passed down to every row and keys the relative-time label, and
 * timeAgoShort turns ISO timestamps into short ages.
 */
package com.garronex.dispatch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garronex.dispatch.data.RoadCondition
import com.garronex.dispatch.data.RoadConditions

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

// Road conditions card: compact summary with an expandable list.
private val RoadBg = Color(0xFF16161E)
/**
 * Shared palette: muted for labels and secondary text, text for primary lines, and line for the
 * divider under the header.
 */
private val RoadMuted = Color(0xFFA0A0AD)
private val RoadText = Color(0xFFF4F4F7)
private val RoadLine = Color(0xFF2A2A33)

/**
 * Matching is exact and case-sensitive. Any string outside the five listed, including the "clear"
 * that RoadRow passes for cleared rows, gets the else color.
 */
private fun statusColor(status: String): Color = when (status) {
    "closed" -> Color(0xFFFF3D3D)
    "blocked" -> Color(0xFFFF6A3D)
    "caution" -> Color(0xFFFFD9B8)
    "hazard" -> Color(0xFFFFB03A)
    "roadwork" -> Color(0xFF9AA0B5)
    else -> Color(0xFF43E08A)
}

/**
 * Uses the same keys as statusColor, so an unknown status gets the default road icon along with
 * the default color.
 */
private fun statusIcon(status: String): String = when (status) {
    "closed" -> "⛔"
    "blocked" -> "🚧"
    "caution" -> "🚗"
    "hazard" -> "⚠️"
    "roadwork" -> "🚜"
    else -> "🛣"
}

/**
 * The order of the checks matters. Road work is mentioned only when nothing more serious was
 * added, and the fallback only when the list is still empty. For example, closed=2, hazard=1 and
 * longterm=3 gives "2 closed · 1 hazard · 3 long-term". With all counts zero except nearby=1, it
 * gives "No reported road problems · 1 nearby".
 */
private fun headline(d: RoadConditions): String {
    val c = d.counts
    val lead = buildList {
        if (c.closed > 0) add("${c.closed} closed")
        if (c.blocked > 0) add("${c.blocked} blocked")
        // Only the hazard count switches between singular and plural wording.
        if (c.hazard > 0) add("${c.hazard} ${if (c.hazard == 1) "hazard" else "hazards"}")
        if (c.caution > 0) add("${c.caution} being worked")
        if (c.plannedClosed > 0) add("${c.plannedClosed} closed for work")
        if (isEmpty() && c.roadwork > 0) add("${c.roadwork} with road work")
        if (isEmpty()) add("No reported road problems")
    }.toMutableList()
    val aging = buildList {
        if (c.longterm > 0) add("${c.longterm} long-term")
        if (c.nearby > 0) add("${c.nearby} nearby")
    }
    // The aging items are joined with the same separator as the lead items, so the final string
    // reads as one flat list.
    if (aging.isNotEmpty()) lead.add(aging.joinToString(" · "))
    return lead.joinToString(" · ")
}

/**
 * Returns early before any state is remembered, so a null snapshot leaves no layout and no saved
 * open flag.
 */
@Composable
fun RoadsCard(conditions: RoadConditions?, tick: Long) {
    if (conditions == null) return
    // rememberSaveable keeps the card's open state across recreation, unlike the per-row remember
    // in RoadRow.
    var open by rememberSaveable { mutableStateOf(false) }
    val accent = statusColor(conditions.worst)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = RoadBg,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { open = !open }
                    .semantics { contentDescription = if (open) "Collapse road conditions" else "Expand road conditions" }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 3.dp, height = 38.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(accent)
                )
                Spacer(Modifier.width(10.dp))
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(accent.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { Text(statusIcon(conditions.worst), fontSize = 15.sp) }
                Spacer(Modifier.width(11.dp))
                // weight(1f) gives the text column all the leftover width, which keeps the arrow
                // pinned to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "ROAD CONDITIONS · ${conditions.county.uppercase()} COUNTY",
                        color = RoadMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        headline(conditions),
                        color = RoadText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        lineHeight = 19.sp, modifier = Modifier.padding(top = 2.dp),
                    )
                    // Only the first advisory is shown, and the line is omitted when the list is
                    // empty.
                    conditions.advisories.firstOrNull()?.let { a ->
                        Text(
                            "⚠ ${a.event}",
                            color = Color(0xFFFFD9B8), fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 3.dp),
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text(if (open) "▲" else "▼", color = RoadMuted, fontSize = 11.sp)
            }

            if (open) {
                // Each group below is filtered from the full list on its own. Nothing here stops a
                // road from matching active and one of the other groups as well.
                val active = conditions.roads.filter { it.isLive }
                // Excluding longterm means a planned long-term county entry appears under
                // long-term closures, not road work.
                val plannedCounty = conditions.roads.filter { !it.cleared && !it.longterm && it.scope == "county" && it.planned }
                val longTerm = conditions.roads.filter { !it.cleared && it.longterm && it.scope == "county" }
                // Cleared nearby entries fall into no group: the nearby group requires !cleared and
                // the cleared group requires county scope, so those rows are never listed.
                val nearby = conditions.roads.filter { !it.cleared && it.scope == "nearby" }
                // Only county-scope cleared entries are collected. See the note above about nearby
                // ones.
                val cleared = conditions.roads.filter { it.cleared && it.scope == "county" }
                // A full-width box 1dp high acts as the divider between the header and the list.
                Box(modifier = Modifier.fillMaxWidth().size(1.dp).background(RoadLine))
                Column(modifier = Modifier.padding(bottom = 10.dp)) {
                    // An empty active group still gets its label, plus a message that uses
                    // windowHours from the snapshot.
                    if (active.isEmpty()) {
                        GroupLabel("Active conditions")
                        Text(
                            "No road problems reported in the last ${conditions.windowHours} hours.",
                            color = RoadMuted, fontSize = 12.sp,
                            modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 2.dp, bottom = 8.dp),
                        )
                    } else {
                        GroupLabel("Active conditions (${active.size})")
                        // Rows are not keyed, so each row's remembered expanded flag follows its
                        // position in the composition rather than the road itself.
                        active.forEach { RoadRow(it, tick) }
                    }
                    if (plannedCounty.isNotEmpty()) {
                        GroupLabel("Road work (${plannedCounty.size})")
                        plannedCounty.forEach { RoadRow(it, tick) }
                    }
                    if (longTerm.isNotEmpty()) {
                        GroupLabel("Long-term closures (${longTerm.size})")
                        longTerm.forEach { RoadRow(it, tick) }
                    }
                    if (nearby.isNotEmpty()) {
                        GroupLabel("Nearby counties (${nearby.size})")
                        nearby.forEach { RoadRow(it, tick) }
                    }
                    if (cleared.isNotEmpty()) {
                        GroupLabel("Cleared, reopened & lapsed (${cleared.size})")
                        cleared.forEach { RoadRow(it, tick) }
                    }
                    Text(
                        "Merged from live radio traffic, the NCDOT DriveNC feed and National Weather Service alerts. Radio reports are automated transcriptions and each one lapses on its own unless the road is heard about again — a lapsed entry means nobody confirmed it either way, not that the road is known clear. Not an official road-status source.",
                        color = RoadMuted, fontSize = 10.sp, lineHeight = 14.sp,
                        modifier = Modifier
                            .padding(start = 14.dp, end = 14.dp, top = 8.dp, bottom = 2.dp)
                            .alpha(0.75f),
                    )
                }
            }
        }
    }
}

/**
 * Uppercased section heading, using the same 14dp side inset as the rows so the two line up.
 */
@Composable
private fun GroupLabel(text: String) {
    Text(
        text.uppercase(),
        color = RoadMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 2.dp).alpha(0.8f),
    )
}

/**
 * A row is dimmed to 0.62 alpha when it is cleared, long-term or planned. The tag prefers the
 * cleared variants, keyed by endedBy, over the status label.
 */
@Composable
private fun RoadRow(r: RoadCondition, tick: Long) {
    var expanded by remember { mutableStateOf(false) }
    val muted = r.cleared || r.longterm || r.planned
    val statusTag = when {
        r.cleared && r.endedBy == "reopened" -> "✓ REOPENED"
        r.cleared && r.endedBy == "expired" -> "⏱ LAPSED"
        r.cleared -> "✓ CLEARED"
        else -> r.statusLabel.uppercase()
    }
    // Passing "clear" falls through to statusColor's default, so every cleared tag uses the same
    // color whatever its original status.
    val tagColor = statusColor(if (r.cleared) "clear" else r.status)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded }
            .padding(start = 14.dp, end = 14.dp, top = 5.dp, bottom = 5.dp)
            .alpha(if (muted) 0.62f else 1f),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The tag column is a fixed 74dp wide. The expanded details below are indented by the
            // same 74dp so they sit under the road name.
            Text(
                statusTag,
                color = tagColor, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.width(74.dp).padding(top = 2.dp),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(r.road, color = RoadText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                val bits = buildString {
                    // Shows at most three condition terms.
                    if (r.conditions.isNotEmpty()) append(r.conditions.take(3).joinToString(", "))
                    // Every source other than "radio" is labeled NCDOT.
                    val srcs = r.sources.joinToString(" · ") { if (it == "radio") "📻 radio" else "🛣 NCDOT" }
                    // The spacer separator is added only when conditions text came first, so a row
                    // with only sources starts cleanly.
                    if (srcs.isNotBlank()) { if (isNotEmpty()) append("  ·  "); append(srcs) }
                }
                if (bits.isNotBlank()) {
                    Text(bits, color = RoadMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 1.dp))
                }
            }
            Spacer(Modifier.width(6.dp))
            // timeAgoShort reads the clock rather than any state. Keying on tick recreates this
            // Text whenever tick changes, which refreshes the age.
            key(tick) { Text(timeAgoShort(r.lastAt), color = RoadMuted, fontSize = 11.sp) }
        }
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = 74.dp, top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The message appears only for an empty list. Otherwise at most the first six
                // reports are shown.
                if (r.reports.isEmpty()) Text("No detail recorded.", color = RoadMuted, fontSize = 11.sp)
                r.reports.take(6).forEach { rep ->
                    val src = if (rep.source == "radio") "RADIO" else "NCDOT"
                    val status = when {
                        // cleared takes precedence over expired, planned and longterm, and a null
                        // clearedBy shows as "cleared".
                        rep.cleared -> "✓ ${rep.clearedBy ?: "cleared"}"
                        rep.expired -> "⏱ lapsed — not heard again"
                        rep.planned -> "planned"
                        rep.longterm -> "long-standing"
                        else -> ""
                    }
                    Column {
                        Text(
                            "$src  ${rep.text ?: rep.tag ?: "Reported condition"}",
                            color = RoadMuted, fontSize = 11.sp, lineHeight = 15.sp,
                        )
                        // Blank parts are dropped. An age of "3h" with status "planned" gives "3h
                        // · planned", and if both are blank the meta line is skipped.
                        val meta = listOfNotNull(timeAgoShort(rep.at).takeIf { it.isNotBlank() }, status.takeIf { it.isNotBlank() }).joinToString(" · ")
                        if (meta.isNotBlank()) {
                            Text(meta, color = RoadMuted, fontSize = 9.sp, modifier = Modifier.alpha(0.72f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns an empty string for null, blank or unparseable input, which callers treat as having no
 * age to show.
 */
internal fun timeAgoShort(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    // Timestamps without an offset are taken as UTC.
    val then = runCatching {
        // The offset form is tried first and the local form only if that throws. runCatching turns
        // a failure of the second parse into null.
        try {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (e: Exception) {
            LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli()
        }
    }.getOrNull() ?: return ""
    // Future timestamps are clamped to 0 and show "now". Integer division truncates, so 3599 s
    // gives "59m", 7199 s gives "1h" and 90000 s gives "1d".
    val s = ((System.currentTimeMillis() - then) / 1000).coerceAtLeast(0)
    return when {
        s < 60 -> "now"
        s < 3600 -> "${s / 60}m"
        s < 86400 -> "${s / 3600}h"
        else -> "${s / 86400}d"
    }
}
