package com.garronex.dispatch

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import com.garronex.dispatch.audio.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val host = AppHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** A mono 16-bit PCM WAV of [seconds] of silence at 8 kHz. */
    private fun wav(seconds: Int): ByteArray {
        val data = 8000 * 2 * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }

    private fun deliverStartedServices() =
        generateSequence { shadowOf(app).nextStartedService }.forEach { playback.withIntent(it).startCommand(0, 1) }

    @Test
    fun homeTogglePlaysTheBackendStreamAndPauses() {
        TestBackend.bytes("/audio", wav(120), perSecond = 64_000)
        launchApp()
        compose.onNodeWithText("▶ Play live audio").performClick()
        deliverStartedServices()
        compose.waitForText("❚❚ Pause live audio")
        assert(TestBackend.requests.contains("/audio"))
        compose.onNodeWithText("❚❚ Pause live audio").performClick()
        compose.waitForText("▶ Play live audio")
    }

    private fun audioRequests() = TestBackend.requests.count { it == "/audio" }
    private val main get() = shadowOf(Looper.getMainLooper())

    /** Waits in real time until the player has asked for the stream [count] times. */
    private fun awaitRequests(count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (audioRequests() < count && System.currentTimeMillis() < end) { main.idle(); Thread.sleep(10) }
        Thread.sleep(100)
        assertEquals(count, audioRequests())
    }

    @Test
    fun errorsReconnectWithBackoffOnlyWhilePlaybackIsWanted() {
        // A stream that no extractor reads fails each load at once, with no retry inside the player.
        TestBackend.bytes("/audio", "not audio".toByteArray())
        val service = hostPlaybackService(app).also { playback = it }
        val player = PlaybackService::class.java.getDeclaredField("session").apply { isAccessible = true }
            .let { (it.get(service.get()) as MediaSession).player }
        val errors = mutableListOf<Long>()
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors.add(SystemClock.uptimeMillis()) }
        })
        fun awaitError(count: Int) {
            while (errors.size < count) { main.idleFor(Duration.ofMillis(5)); Thread.sleep(5) }
        }
        awaitRequests(1); awaitError(1)
        // Prepared but not playing: the error schedules no reconnect.
        main.idleFor(Duration.ofSeconds(60))
        awaitRequests(1)
        service.withIntent(Intent(app, PlaybackService::class.java).setAction(PlaybackService.ACTION_PLAY)).startCommand(0, 1)
        awaitRequests(2); awaitError(2)
        for ((i, seconds) in listOf(1L, 2, 4, 8, 16, 30, 30).withIndex()) {
            main.idleFor(Duration.ofMillis(errors.last() + seconds * 1000 - 1 - SystemClock.uptimeMillis()))
            awaitRequests(2 + i)
            main.idleFor(Duration.ofMillis(1))
            awaitRequests(3 + i); awaitError(3 + i)
        }
    }
}
