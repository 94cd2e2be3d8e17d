/*
 * Polls the viewer count for one id every ten seconds until cancelled.
 */
package com.garronex.dispatch

import androidx.compose.runtime.MutableState
import com.garronex.dispatch.data.Api
import kotlinx.coroutines.delay

suspend fun pollViewers(
    viewerId: String,
    viewersState: MutableState<Int>,
) {
    while (true) {
        // A failed call writes back the current count, so it stays unchanged.
        viewersState.value = runCatching { Api.viewers(viewerId) }.getOrElse { viewersState.value }
        delay(10000)
    }
}
