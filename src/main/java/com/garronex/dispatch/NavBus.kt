package com.garronex.dispatch

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the id of an incident waiting to be opened.
 */
object NavBus {
    /**
     * Compose state, so readers recompose when it changes; null means nothing pending.
     */
    var pendingIncidentId: String? by mutableStateOf(null)
}
