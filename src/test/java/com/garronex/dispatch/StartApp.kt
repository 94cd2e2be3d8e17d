/*
 * Drives the whole app from the command line instead of asserting anything: it hosts the playback
 * service, launches MainActivity with an optional link, and runs a script of steps read from
 * system properties, printing what the screen shows. Around it sit helpers the tests share:
 * viewIntent builds launch intents, hostPlaybackService registers the service's binder, runFor
 * advances real time, the main looper and the Compose clock together while delivering started
 * services, and screenText flattens the semantics tree into lines.
 */
package com.garronex.dispatch

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.garronex.dispatch.audio.PlaybackService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.osmdroid.views.overlay.OverlayWithIW

/**
 * The app's start: launches MainActivity under Robolectric (DispatchApp first), as its host does,
 * against the backend at -Ddispatch.base, then runs -Dsteps (`;`-separated): `wait N` seconds of
 * app time, `tap TEXT`, `link URI` (a new intent), `restart`, `grant` (the user allows installs
 * in the system screen and comes back), `print` (the screen's text) and
 * `intents` (what the app started). The map's overlays are printed too; it fetches no tiles, as
 * this machine reaches no tile server. Not a test: `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The service is hosted before the activity starts, so the activity's bind finds its
        // binder.
        val service = hostPlaybackService(app)
        offline()
        // The device would play clips; Robolectric's MediaPlayer plays any source for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, viewIntent(app, System.getProperty("link"))).setup()
        // With no steps given, the app runs 15 s and prints the screen.
        val steps = System.getProperty("steps") ?: "wait 15; print"
        for (step in steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            // Everything after the first space is the argument, and a bare word such as print gets
            // an empty string.
            val arg = step.substringAfter(' ', "")
            println("> $step")
            // A command not listed falls through and only gets the trailing idle below; wait N
            // runs N one-second slices.
            when (step.substringBefore(' ')) {
                "wait" -> repeat(arg.toInt()) { runFor(compose, app, service, 1000) }
                "tap" -> {
                    // Matches text or content description by substring, so part of a label is
                    // enough.
                    val target = hasText(arg, substring = true) or hasContentDescription(arg, substring = true)
                    // As a user scrolls to a row below the fold; a screen with no list has nothing to scroll.
                    if (compose.onAllNodes(target).onFirst().isNotDisplayed())
                        // runCatching covers screens with no scrollable node, where there is
                        // nothing to scroll and the click below is tried anyway.
                        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(target) }
                    compose.onAllNodes(target).onFirst().performClick()
                }
                "link" -> activity.newIntent(viewIntent(app, arg))
                "restart" -> activity.recreate()
                "grant" -> {
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    // Pausing and resuming the activity plays the part of coming back from the
                    // system screen.
                    activity.pause().resume()
                }
                "print" -> {
                    println(screenText(compose))
                    findMap(activity.get().window.decorView)?.overlays?.forEach {
                        println("map: ${it.javaClass.simpleName} ${(it as? OverlayWithIW)?.title ?: ""}")
                    }
                }
                "intents" -> generateSequence { shadowOf(app).nextStartedActivity }.forEach {
                    val inner = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    println("started: $it ${inner ?: ""} ${inner?.getStringExtra(Intent.EXTRA_TEXT) ?: ""}")
                }
            }
            // A zero-length run after each step still sleeps 50 ms, delivers started services and
            // lets Compose settle, so the next step sees the result.
            runFor(compose, app, service, 0)
        }
        // The activity is taken down in lifecycle order, so it ends as a real one would.
        activity.pause().stop().destroy()
    }
}

/**
 * With no link the intent carries neither action nor data; a link makes it ACTION_VIEW with that
 * URI.
 */
fun viewIntent(app: Application, link: String?): Intent =
    Intent(app, MainActivity::class.java).apply { if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) } }

/** The host's part for PlaybackService: binds it for MediaControllers. */
fun hostPlaybackService(app: Application): ServiceController<PlaybackService> {
    val service = Robolectric.buildService(PlaybackService::class.java).create()
    // Binding with media3's session service action makes the service return its session binder.
    val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    // Robolectric then hands this binder to any bindService call for the service's component.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    return service
}

/** Lets the app run for [ms], in real time and on the Compose clock, delivering started-service intents as the host would. */
fun runFor(compose: ComposeTestRule, app: Application, service: ServiceController<PlaybackService>, ms: Long) {
    var left = ms
    do {
        // Each slice is at most 100 ms, so 250 ms runs as 100, 100 and 50; the do-while makes 0 ms
        // still one pass.
        val step = minOf(left, 100)
        // A zero step still sleeps 50 ms of real time, so work on other threads can move on.
        Thread.sleep(if (step == 0L) 50 else step)
        // Robolectric records startService calls without running them, so each one is handed to
        // the hosted service's onStartCommand here.
        generateSequence { shadowOf(app).nextStartedService }.forEach { service.withIntent(it).startCommand(0, 1) }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
        // The app's polls and ticks delay on the Compose clock.
        compose.mainClock.advanceTimeBy(step, ignoreFrameDuration = true)
        compose.waitForIdle()
        left -= step
    } while (left > 0)
}

/** Every text on screen, one a line, in the order it is drawn. */
fun screenText(compose: ComposeTestRule): String {
    fun walk(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { walk(it) }
    // The unmerged tree keeps each text on its own node instead of merging it into the parent's,
    // and a node's text comes before its children's.
    return walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n")
}
