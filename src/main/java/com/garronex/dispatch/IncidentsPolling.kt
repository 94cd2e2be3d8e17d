/*
 * Refreshes the incident list every 12 seconds until the calling coroutine is cancelled, setting
 * the error flag only when no incidents are held.
 */
package com.garronex.dispatch

import androidx.compose.runtime.MutableState
import com.garronex.dispatch.data.Api
import com.garronex.dispatch.data.Incident
import kotlinx.coroutines.delay

suspend fun pollIncidents(
    incidents: MutableState<List<Incident>>,
    errored: MutableState<Boolean>,
) {
    while (true) {
        try {
            incidents.value = Api.incidents(40)
            errored.value = false
        } catch (e: Exception) {
            // A failed fetch keeps earlier results shown.
            if (incidents.value.isEmpty()) errored.value = true
        }
        delay(12000)
    }
}
