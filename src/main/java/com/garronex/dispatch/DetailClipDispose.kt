package com.garronex.dispatch

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

/**
 * [DisposableEffectResult] whose [dispose] releases [clipPlayer].
 */
class DetailClipDispose(
    private val clipPlayer: MediaPlayer,
) : DisposableEffectResult {
    /**
     * Releases [clipPlayer]; any failure from the release is ignored.
     */
    override fun dispose() {
        // runCatching swallows any failure from release, so this dispose doesn't throw.
        runCatching {
            clipPlayer.release()
        }
    }
}
