/*
 * Checks the incident detail path end to end under Robolectric: links that open an incident, the
 * rules that pull an incident id out of a launch intent, and the detail screen with its radio
 * calls, clip playback and share sheet. Each test sets its routes on TestBackend first and then
 * launches through launchApp, while AppHost resets the routes and tears the activity down around
 * each test. The clip test starts live audio before it plays a clip, so it can check that the clip
 * paused the service's player.
 */
package com.garronex.dispatch

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val host = AppHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun linkOpensItsIncidentOnLaunchAndOnANewIntent() {
        // A custom-scheme link at launch and an https link delivered later to the same running
        // activity must both end on the detail screen.
        val activity = launchApp("laureldispatch://incident/42")
        compose.waitForText("Incident 42")
        activity.newIntent(viewIntent(app, "https://scanner.example/i/7"))
        compose.waitForText("Incident 7")
    }

    @Test
    fun incidentIdFromRules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // The method is looked up by name with reflection's access checks turned off, so the test
        // can call it on an activity that was built but never set up.
        val from = MainActivity::class.java.getDeclaredMethod("incidentIdFrom", Intent::class.java)
            .apply { isAccessible = true }
        fun id(link: String?, extra: String? = null) =
            from.invoke(activity, Intent().apply { link?.let { data = Uri.parse(it) }; extra?.let { putExtra("incident_id", it) } })
        // An incident_id extra wins over the link, so extra 5 with a link to 9 yields 5; a path
        // without an incident segment, or no data at all, yields null.
        assertEquals("5", id("laureldispatch://incident/9", extra = "5"))
        assertEquals("42", id("https://scanner.example/incident/42/map"))
        assertEquals(null, id("https://scanner.example/news/42"))
        assertEquals(null, id(null))
    }

    @Test
    fun detailShowsTheIncidentAndCallsPlaysAClipAndShares() {
        TestBackend.json("/api/incidents", """{"items":[{"id":"9","incident_type":"Brush Fire","area":"Rosman","summary":"Two acres"}]}""")
        TestBackend.json("/api/incidents/9/calls", """{"items":[{"call_type":"Dispatch","transcript":"Brush 3 respond",
            "audio_path":"clips/9-1.wav","location_text":"Old Rosman Hwy","location_geometry":{"type":"Point","coordinates":[-82.8,35.1]}}]}""")
        // 120 s of silence is 1,920,044 bytes, and throttled to 64,000 bytes a second it streams
        // for about 30 s, so the live stream is still arriving while the clip plays.
        TestBackend.bytes("/audio", wav(120), perSecond = 64_000)
        val asked = mutableListOf<DataSource>()
        // Records every source the player is asked to open and reports each one as 2000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { asked.add(it); ShadowMediaPlayer.MediaInfo(2000, 0) }
        launchApp()
        // The live stream plays, then the clip pauses it.
        compose.playLive()
        compose.waitForText("Brush Fire")
        compose.onNodeWithText("Brush Fire").performClick()
        compose.waitForText("Brush 3 respond")
        compose.onNodeWithText("Two acres").assertExists()
        compose.onNodeWithText("📍 Old Rosman Hwy").assertExists()
        compose.onNodeWithText("▶ Play clip").performClick()
        compose.waitForText("♪ Playing clip")
        assertFalse(servicePlayer().playWhenReady)
        // The call's audio_path clips/9-1.wav must be fetched as exactly one source under
        // /api/clip/ on the backend, and nothing else may be opened.
        assertEquals(listOf(DataSource.toDataSource("${TestBackend.base}/api/clip/9-1.wav")), asked)
        compose.onNodeWithText("Share").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The share text is the backend base plus /i/ and the incident id.
        assertEquals("${TestBackend.base}/i/9", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
