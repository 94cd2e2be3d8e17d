package com.garronex.dispatch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garronex.dispatch.data.Incident

/**
 * Binds one incident item for the home screen's lazy list.
 *
 * The open action is remembered per incident and callback, and passed to IncidentCard.
 */
internal class IncidentItemContent(
    private val items: List<Incident>,
    private val tick: Long,
    private val onOpenIncident: (Incident) -> Unit,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val incident = items[index]
        // Keyed on both callback and incident, so the same lambda is reused across recompositions
        // and rebuilt only when either changes.
        val onOpen = remember(onOpenIncident, incident) { { onOpenIncident(incident) } }
        IncidentCard(incident, tick, onOpen)
    }
}
