package com.garronex.dispatch

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garronex.dispatch.audio.PlaybackService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The tests' backend: a local server that answers each path with what a test set, and 404 else.
 * Touch it before the app reads Api, which takes its address from `dispatch.base`.
 */
object TestBackend {
    private val routes = ConcurrentHashMap<String, () -> MockResponse>()
    val requests = CopyOnWriteArrayList<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                requests.add(request.path!!)
                return routes[path]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        start()
        System.setProperty("dispatch.base", url("/").toString().trimEnd('/'))
    }

    val base: String get() = server.url("/").toString().trimEnd('/')

    fun reset() { routes.clear(); requests.clear() }

    fun json(path: String, body: String) { routes[path] = { MockResponse().setBody(body) } }

    /** Serves [body], at [perSecond] bytes a second when given, as a live stream arrives. */
    fun bytes(path: String, body: ByteArray, perSecond: Long = 0) {
        routes[path] = {
            MockResponse().setBody(okio.Buffer().write(body))
                .apply { if (perSecond > 0) throttleBody(perSecond / 10, 100, java.util.concurrent.TimeUnit.MILLISECONDS) }
        }
    }

    /** The connection drops at once, as when the backend can't be reached. */
    fun unreachable(path: String) { routes[path] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) } }
}

/** Resets the backend before a test and stops the hosted PlaybackService after it (media3 keeps
 *  sessions in a static registry that would outlive the test). */
class AppHost : ExternalResource() {
    override fun before() = TestBackend.reset()
    override fun after() { if (::playback.isInitialized) playback.destroy() }
}

/** The PlaybackService that [launchApp] hosts. */
lateinit var playback: ServiceController<PlaybackService>

/** Launches the app as its host does, after the backend is set, optionally with a link. */
fun launchApp(link: String? = null): ActivityScenario<MainActivity> {
    TestBackend.base
    playback = hostPlaybackService(ApplicationProvider.getApplicationContext())
    return ActivityScenario.launch(viewIntent(ApplicationProvider.getApplicationContext(), link))
}

/** Waits for [text] on screen, letting the app's clock run meanwhile. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
