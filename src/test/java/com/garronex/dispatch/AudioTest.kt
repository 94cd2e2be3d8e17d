package com.garronex.dispatch

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.garronex.dispatch.audio.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val host = AppHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun homeTogglePlaysTheBackendStreamAndPauses() {
        TestBackend.bytes("/audio", wav(120), perSecond = 64_000)
        launchApp()
        compose.playLive()
        assertTrue(servicePlayer().playWhenReady)
        assertTrue(TestBackend.requests.contains("/audio"))
        compose.onNode(hasText(LIVE_ON[0]) or hasText(LIVE_ON[1])).performClick()
        compose.waitForText("▶ Play live audio")
        assertFalse(servicePlayer().playWhenReady)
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
        val player = servicePlayer()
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
