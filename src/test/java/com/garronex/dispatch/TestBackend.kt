/*
 * Holds the shared test harness: a MockWebServer that answers per-path routes set by tests and
 * logs every request, a JUnit rule that resets it and tears down the app, and helpers that launch
 * the app, run its clocks, find the map and build a WAV. launchApp stores the activity controller
 * and the hosted PlaybackService in file-level state, which AppHost.after, waitForMap and
 * deliverStartedServices then read. Each request is answered from whatever route is set at that
 * moment, so routes must be set before the app fetches.
 */
package com.garronex.dispatch

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import com.garronex.dispatch.audio.PlaybackService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.rules.ExternalResource
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The tests' backend: a local server that answers each path with what a test set, and 404 else.
 * Touch it before the app reads Api, which takes its address from `dispatch.base`.
 */
object TestBackend {
    /**
     * Keyed by encoded path without the query; each value builds a new response for every request,
     * so repeated polls never share one.
     */
    private val routes = ConcurrentHashMap<String, () -> MockResponse>()
    /**
     * A concurrent list, because the server's thread appends while tests read and clear it;
     * entries keep the query string.
     */
    val requests = CopyOnWriteArrayList<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The lookup drops the query, so a route for /api/incidents also answers
                // /api/incidents with any query.
                val path = request.requestUrl!!.encodedPath
                requests.add(request.path!!)
                return routes[path]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        start()
        // The property is set when the object is first touched, which is why launchApp reads base
        // first.
        System.setProperty("dispatch.base", url("/").toString().trimEnd('/'))
    }

    val base: String get() = server.url("/").toString().trimEnd('/')

    /**
     * AppHost calls this before each test, so routes and the request log never carry over between
     * tests.
     */
    fun reset() { routes.clear(); requests.clear() }

    /**
     * The response keeps MockResponse's default 200 status.
     */
    fun json(path: String, body: String) { routes[path] = { MockResponse().setBody(body) } }

    /** Serves [body], at [perSecond] bytes a second when given, as a live stream arrives. */
    fun bytes(path: String, body: ByteArray, perSecond: Long = 0) {
        // throttleBody sends perSecond/10 bytes every 100 ms, so 64,000 a second becomes 6,400
        // bytes a tick; with 0 the body goes out at once.
        routes[path] = {
            MockResponse().setBody(okio.Buffer().write(body))
                .apply { if (perSecond > 0) throttleBody(perSecond / 10, 100, java.util.concurrent.TimeUnit.MILLISECONDS) }
        }
    }

    /** The connection drops with no answer, as when the backend can't be reached. */
    fun unreachable(path: String) { routes[path] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) } }
}

/** Resets the backend before a test; after it, ends the app's activity and the hosted
 *  PlaybackService (media3 keeps sessions in a static registry that would outlive the test). */
class AppHost : ExternalResource() {
    override fun before() {
        TestBackend.reset()
        // Each test starts with no active network, so osmdroid fetches no tiles.
        offline()
    }
    override fun after() {
        // A live activity's composition would still read NavBus and keep later tests from idling.
        activity?.pause()?.stop()?.destroy()
        activity = null
        // playback is set only by launchApp, and the check covers the case where it has never been
        // assigned.
        if (::playback.isInitialized) playback.destroy()
    }
}

/**
 * Set by launchApp and cleared by AppHost.after; waitForMap looks for the map in this activity.
 */
private var activity: ActivityController<MainActivity>? = null

/** The PlaybackService that [launchApp] hosts. */
lateinit var playback: ServiceController<PlaybackService>

/** Launches the app as its host does, after the backend is set, optionally with a link. */
fun launchApp(link: String? = null): ActivityController<MainActivity> {
    TestBackend.base // starts the backend before Api reads dispatch.base
    // A new service is hosted for every launch, replacing the controller held in playback.
    playback = hostPlaybackService(ApplicationProvider.getApplicationContext())
    return Robolectric.buildActivity(MainActivity::class.java, viewIntent(ApplicationProvider.getApplicationContext(), link))
        .setup().also { activity = it }
}

/** Waits for one of [texts] on screen, letting the app's clock run meanwhile, in step with real time. */
fun ComposeTestRule.waitForText(vararg texts: String) = waitUntil(20_000) {
    // Each poll sleeps 10 ms and idles the main looper 10 ms, so app time keeps pace with real
    // time; waitUntil throws after 20 s.
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    texts.any { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
}

/** Home's toggle while the stream is wanted. Robolectric's AudioTrack takes audio at once, so a
 *  live stream is played as fast as it arrives and the player goes between playing and buffering. */
val LIVE_ON = arrayOf("❚❚ Pause live audio", "Buffering…")

/** Taps Home's toggle to play the live stream, doing the host's part for the service. */
fun ComposeTestRule.playLive() {
    onNodeWithText("▶ Play live audio").performClick()
    // Without this the start intent stays queued in Robolectric and the player never starts.
    deliverStartedServices()
    waitForText(*LIVE_ON)
}

/** Does the host's part for the services that the app started since the last call. */
fun deliverStartedServices() = generateSequence { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService }
    .forEach { playback.withIntent(it).startCommand(0, 1) }

/** The hosted PlaybackService's player. */
fun servicePlayer(): Player = PlaybackService::class.java.getDeclaredField("session")
    .apply { isAccessible = true }.let { (it.get(playback.get()) as MediaSession).player }

/** A mono 16-bit PCM WAV of [seconds] of silence at 8 kHz. */
fun wav(seconds: Int): ByteArray {
    // Two bytes a sample at 8000 samples a second is 16,000 data bytes a second, so 120 s is
    // 1,920,000.
    val data = 8000 * 2 * seconds
    // The 44-byte header holds the RIFF size (36 plus data), a 16-byte fmt chunk with PCM format
    // 1, one channel, 8000 Hz, 16,000 bytes a second, block align 2 and 16 bits, then the data
    // chunk's length; the samples stay zero.
    return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data).array()
}

/** This machine reaches no tile server: the device reports no network, so osmdroid fetches no tiles. */
fun offline() = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java))
    .setActiveNetworkInfo(null)

/** The MapView in [v]'s tree, if any. */
fun findMap(v: View): MapView? =
    v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }

/** The map on screen, once [ready] holds for it. */
fun ComposeTestRule.waitForMap(ready: (MapView) -> Boolean = { true }): MapView {
    var map: MapView? = null
    waitUntil(20_000) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The ready check runs on every poll, so a map already on screen is returned only once the
        // test's condition holds for it.
        map = activity?.get()?.window?.decorView?.let { findMap(it) }?.takeIf(ready)
        map != null
    }
    // waitUntil throws on timeout, so map is set whenever this line is reached.
    return map!!
}
