/*
 * Reloads road conditions every minute until cancelled; a failed fetch leaves the previous value
 * in place.
 */
package com.garronex.dispatch

import androidx.compose.runtime.MutableState
import com.garronex.dispatch.data.Api
import com.garronex.dispatch.data.RoadConditions
import kotlinx.coroutines.delay

suspend fun pollRoadConditions(roads: MutableState<RoadConditions>) {
    while (true) {
        runCatching { Api.roads() }.getOrNull()?.let { roads.value = it }
        delay(60000)
    }
}
