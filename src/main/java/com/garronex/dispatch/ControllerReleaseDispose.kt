package com.garronex.dispatch

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

/**
 * [DisposableEffectResult] whose [dispose] releases the controller held in
 * [controllerState] and nulls its `value`.
 */
class ControllerReleaseDispose(
    private val controllerState: MutableState<MediaController?>,
) : DisposableEffectResult {
    /** Releases the controller that was active at scope disposal, then clears the holder. */
    override fun dispose() {
        // The safe call makes this a no-op when no controller is held.
        controllerState.value?.release()
        // Cleared after release, so readers of the state don't get the released controller.
        controllerState.value = null
    }
}
