package com.garronex.dispatch

import android.content.ComponentName
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.garronex.dispatch.audio.PlaybackService
import com.garronex.dispatch.data.Incident
import com.garronex.dispatch.data.RoadConditions
import java.util.UUID

// One id per app instance, so the backend counts this viewer once, across activity restarts too.
private val viewerId = UUID.randomUUID().toString()

/**
 * Owns the app's state: the feeds polled while the root is shown, the current screen and the
 * MediaController for PlaybackService. Draws the screen router under the update gate.
 */
@Composable
fun DispatchRoot() {
    val context = LocalContext.current
    val screen = remember { mutableStateOf<Screen>(Screen.Home) }
    val incidents = remember { mutableStateOf(emptyList<Incident>()) }
    val roads = remember { mutableStateOf(RoadConditions.EMPTY) }
    val errored = remember { mutableStateOf(false) }
    val viewers = remember { mutableStateOf(0) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val tick = remember { mutableStateOf(0L) }

    LaunchedEffect(Unit) { pollIncidents(incidents, errored) }
    LaunchedEffect(Unit) { pollRoadConditions(roads) }
    LaunchedEffect(viewerId) { pollViewers(viewerId, viewers) }
    LaunchedEffect(Unit) { advanceTick(tick) }

    // The controller connects once and is released when the root leaves.
    val controllerState = remember { mutableStateOf<MediaController?>(null) }
    DisposableEffect(Unit) {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener(
            { controllerState.value = runCatching { future.get() }.getOrNull() },
            ContextCompat.getMainExecutor(context),
        )
        ControllerReleaseDispose(controllerState)
    }
    val controller = controllerState.value
    // While a controller is connected its player state drives isPlaying and isBuffering.
    DisposableEffect(controller) {
        if (controller == null) AppRootNoopDispose() else {
            val listener = PlayerStateListener(isPlaying, isBuffering)
            controller.addListener(listener)
            isPlaying.value = controller.isPlaying
            AppRootControllerDispose(controller, listener)
        }
    }
    // Playback starts through the service, so the stream goes on in the background.
    val toggle: () -> Unit = {
        if (controller?.playWhenReady == true) controller.pause()
        else PlaybackService.playInBackground(context)
    }

    // An incident id from a link, on launch or on a new intent, opens its detail once.
    val pending = NavBus.pendingIncidentId
    LaunchedEffect(pending) {
        if (pending != null) {
            screen.value = Screen.Detail(pending)
            NavBus.pendingIncidentId = null
        }
    }

    UpdateGate {
        AppRootSurface(
            toggle, controller, screen, incidents, roads, errored, viewers, isPlaying, isBuffering, tick,
        )()
    }
}
