package com.garronex.dispatch

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.session.MediaController

/**
 * Teardown handle that removes [listener] from [controller] on dispose.
 */
class AppRootControllerDispose(
    private val controller: MediaController,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    /** Unregisters the Player Listener from the controller this handle was created for. */
    override fun dispose() {
        // Only the listener instance this handle holds is removed; other listeners on the
        // controller stay registered.
        controller.removeListener(listener)
    }
}
