package com.garronex.dispatch

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.media3.session.MediaController

import com.garronex.dispatch.data.Incident
import com.garronex.dispatch.data.RoadConditions

/**
 * Root-level content: a full-size surface holding the screen router
 * (Home, Map, Detail and Settings).
 *
 * `Screen` is a sealed Kotlin interface; `when (screen)` with `is`
 * branches is the router — smart-cast gives the typed payload (e.g.
 * `screen.id` for Detail) with no casts.
 */
internal class AppRootSurface(
    private val toggle: () -> Unit,
    private val controller: MediaController?,
    private val screenState: MutableState<Screen>,
    private val incidentsState: MutableState<List<Incident>>,
    private val roadsState: MutableState<RoadConditions>,
    private val erroredState: MutableState<Boolean>,
    private val viewersState: MutableState<Int>,
    private val isPlayingState: MutableState<Boolean>,
    private val isBufferingState: MutableState<Boolean>,
    private val tickState: MutableState<Long>,
) {
    /**
     * Routes on the current screen, passing the feed and playback state to
     * Home and wiring each screen's navigation callbacks.
     */
    @Composable
    operator fun invoke() {
        Surface(modifier = Modifier.fillMaxSize(), color = Bg) {
            // Reading screenState.value here subscribes this composition, so any callback that
            // assigns a new Screen re-routes on the next recomposition.
            val screen = screenState.value
            when (screen) {
                is Screen.Home -> {
                    // Home reads every feed and playback state, so a change in any of them, tick
                    // included, recomposes Home.
                    val incidents = incidentsState.value
                    val conditions = roadsState.value
                    val errored = erroredState.value
                    val viewers = viewersState.value
                    val isPlaying = isPlayingState.value
                    val isBuffering = isBufferingState.value
                    val tick = tickState.value
                    HomeScreen(
                        incidents,
                        conditions,
                        errored,
                        viewers,
                        isPlaying,
                        isBuffering,
                        tick,
                        toggle,
                        { screenState.value = Screen.Settings },
                        { screenState.value = Screen.Map },
                        { screenState.value = Screen.Detail(it) },
                    )
                }
                is Screen.Map -> {
                    // Map takes only the incident list and its two navigation callbacks.
                    val incidents = incidentsState.value
                    MapScreen(
                        incidents, 
                        { screenState.value = Screen.Home },
                        { screenState.value = Screen.Detail(it) },
                    )
                }
                is Screen.Detail -> {
                    // screen is a local val, so this branch smart-casts it to Detail and id needs
                    // no cast.
                    val id = screen.id
                    // id is the smart-cast Detail payload
                    val incident = incidentsState.value.find { 
                        // find yields null when no incident matches, for example before the feed
                        // loads, so DetailScreen gets the id and a possibly null incident.
                        it.id == screen.id 
                    }
                    // Pauses the shared media controller, if one is connected.
                    val onPause: () -> Unit = remember(controller) { { controller?.pause() } }
                    DetailScreen(
                        id,
                        incident,
                        // back
                        { screenState.value = Screen.Home }, 
                        onPause,
                    )
                }
                is Screen.Settings -> {
                    // Settings only needs a way back to Home.
                    SettingsScreen { screenState.value = Screen.Home }
                }
            }
        }
    }
}
