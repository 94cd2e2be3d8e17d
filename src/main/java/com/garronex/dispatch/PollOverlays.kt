package com.garronex.dispatch

import androidx.compose.runtime.MutableState
import com.garronex.dispatch.data.Api
import com.garronex.dispatch.data.OverlayFeature
import com.garronex.dispatch.data.OverlayPrefs
import kotlinx.coroutines.delay

/**
 * Polls every 12 s while the aircraft layer is on, otherwise every 90 s.
 * Failures keep the current list.
 */
internal suspend fun pollOverlays(
    ovPrefs: MutableState<OverlayPrefs>,
    overlays: MutableState<List<OverlayFeature>>,
) {
    while (true) {
        // A failed request keeps the current list, so overlays never blank out on error.
        overlays.value = runCatching { Api.overlays(ovPrefs.value) }.getOrDefault(overlays.value)
        // The interval is read after each fetch, so toggling aircraft takes effect once the
        // current wait ends.
        delay(if (ovPrefs.value.aircraft) 12_000L else 90_000L)
    }
}
