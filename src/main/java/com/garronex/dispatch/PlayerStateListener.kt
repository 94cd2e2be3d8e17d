/*
 * Copies Media3 player callbacks into two Compose states, one for whether playback is running and
 * one for whether the player is buffering.
 */
package com.garronex.dispatch

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PlayerStateListener internal constructor(
    private val isPlayingState: MutableState<Boolean>,
    private val isBufferingState: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Any other playback state clears the buffering flag.
        isBufferingState.value = state == Player.STATE_BUFFERING
    }
}
