/*
 * Plays one live audio stream in the background through an ExoPlayer wrapped in a media session.
 * onCreate builds the player, loads the stream and creates the session that onGetSession hands to
 * controllers. playInBackground sends ACTION_PLAY to start playback, and errors while playback is
 * wanted schedule a delayed reconnect on the main-thread handler. onDestroy cancels that reconnect
 * before releasing the player and session.
 */
package com.garronex.dispatch.audio

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.garronex.dispatch.data.Api

class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private val handler = Handler(Looper.getMainLooper())
    private var retryAttempts = 0

    /**
     * Kept as a single instance so removeCallbacks can find and cancel a pending retry.
     */
    private val reconnect = Runnable { reprepare() }

    private fun liveItem() = MediaItem.Builder()
        .setUri(Api.STREAM_URL)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle("Valley Scanner \u2014 Live")
                .setArtist("Pine Hollow Fire & Rescue")
                .build()
        )
        .build()

    private fun reprepare() {
        // Does nothing once session is null; otherwise reloads a fresh item and prepares again so
        // an errored player can resume.
        val player = session?.player ?: return
        player.setMediaItem(liveItem())
        player.prepare()
        player.playWhenReady = true
    }

    override fun onCreate() {
        super.onCreate()

        val attrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()

        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(attrs, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // An error while paused schedules nothing, so a stopped listener is not restarted.
                if (!player.playWhenReady) return
                // Exponential backoff: 1s, 2s, 4s ... capped at 30s.
                val wait = minOf(30_000L, 1_000L * (1L shl retryAttempts.coerceAtMost(5)))
                // Incremented after the delay is computed, so the first error waits 1 s; from the
                // sixth on the shift stays at 5 (32 s) and minOf clamps it to 30 s.
                retryAttempts++
                handler.removeCallbacks(reconnect)
                // The removal just before keeps at most one reconnect pending, so rapid errors
                // replace the timer instead of stacking retries.
                handler.postDelayed(reconnect, wait)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // A successful load ends the retry run, so the next failure starts again at 1 s.
                if (playbackState == Player.STATE_READY) retryAttempts = 0
            }
        })

        player.setMediaItem(liveItem())
        player.prepare()

        session = MediaSession.Builder(this, player).build()
    }

    // Start the stream when asked to via ACTION_PLAY.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_PLAY) {
            session?.player?.run {
                // An idle player, never prepared or stopped by an error, needs prepare before
                // playWhenReady can take effect.
                if (playbackState == Player.STATE_IDLE) prepare()
                playWhenReady = true
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // If nothing is playing, there's no reason to keep the service around.
        if (session?.player?.playWhenReady != true) stopSelf()
    }

    override fun onDestroy() {
        // Cancelled first so no reconnect fires after the player is released.
        handler.removeCallbacks(reconnect)
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_PLAY = "com.garronex.dispatch.PLAY"

        fun playInBackground(context: Context) {
            val intent = Intent(context, PlaybackService::class.java).setAction(ACTION_PLAY)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
