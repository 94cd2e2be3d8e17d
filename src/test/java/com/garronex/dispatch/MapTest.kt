/*
 * Checks the map tab: incident markers placed from the calls' geometries, tapping a marker to open
 * its incident, and the overlay feeds with their per-layer toggles and polling. Markers are found
 * by walking the activity's views to the osmdroid MapView and filtering its overlays. The feed
 * test moves both the Compose clock and the main looper forward by the aircraft interval so the
 * next poll runs, then checks which paths TestBackend saw.
 */
package com.garronex.dispatch

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val host = AppHost()

    /**
     * Only markers are returned; polygon overlays are counted apart.
     */
    private fun MapView.markers() = overlays.filterIsInstance<Marker>()

    @Test
    fun incidentsWithAPlaceAreMarkedAndTappingOneOpensIt() {
        TestBackend.json("/api/incidents", """{"items":[{"id":"1","incident_type":"Fire A"},
            {"id":"2","incident_type":"Fire B"},{"id":"3","incident_type":"Fire C"}]}""")
        TestBackend.json("/api/calls", """{"items":[
            {"incident_id":"1","location_geometry":{"type":"Point","coordinates":[-82.7,35.2]}},
            {"incident_id":"2","location_geometry":{"type":"Polygon","coordinates":[[[-82.7,35.1],[-82.6,35.1],[-82.6,35.2],[-82.7,35.1]]]}},
            {"incident_id":"3","transcript":"no place"}]}""")
        launchApp()
        compose.waitForText("Fire A")
        compose.onNodeWithText("Map").performClick()
        val map = compose.waitForMap { it.markers().isNotEmpty() }
        // Incident 1's point and incident 2's polygon each get a marker carrying the incident id,
        // and incident 3 has no geometry, so it gets none.
        assertEquals(listOf("1", "2"), map.markers().map { it.id })
        // Only incident 2's polygon adds a Polygon overlay next to its marker.
        assertEquals(1, map.overlays.filterIsInstance<Polygon>().size)
        // Marker keeps its click listener in this private field, and calling it directly stands in
        // for a tap without touch events.
        val listener = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
        (listener.get(map.markers()[1]) as Marker.OnMarkerClickListener).onMarkerClick(map.markers()[1], map)
        compose.waitForText("Fire B")
        compose.onNodeWithText("RADIO CALLS").assertExists()
    }

    @Test
    fun aircraftSwitchedOffAreNotFetchedAndOtherFeedsAreDrawn() {
        fun point(props: String) = """{"features":[{"geometry":{"type":"Point","coordinates":[-82.7,35.2]},"properties":$props}]}"""
        TestBackend.json("/api/overlays/traffic", point("""{"event_type":"Crash","road":"US 64"}"""))
        TestBackend.json("/api/overlays/fire", point("""{"frp":12.5}"""))
        TestBackend.json("/api/overlays/aircraft", point("""{"callsign":"MAIR1","heading":90,"emergency":"7700"}"""))
        TestBackend.json("/api/overlays/weather", """{"features":[{"geometry":{"type":"Polygon",
            "coordinates":[[[-82.9,35.1],[-82.6,35.1],[-82.6,35.3],[-82.9,35.1]]]},"properties":{"event":"Ice"}}]}""")
        // A feed that can't be reached costs only its own features.
        TestBackend.unreachable("/api/overlays/aircraft_tracks")
        launchApp()
        compose.onNodeWithText("Map").performClick()
        // Three markers come from the traffic, fire and aircraft points; the weather feature is a
        // polygon and is not a marker.
        val map = compose.waitForMap { it.markers().size == 3 }
        val aircraft = map.markers().single { it.title.contains("MAIR1") }
        assertEquals("🚨 EMERGENCY ✈️ MAIR1", aircraft.title)
        // A heading of 90 is expected to show as rotation -90.
        assertEquals(-90f, aircraft.rotation)
        compose.onNodeWithText("✓ Aircraft").performClick()
        compose.waitForText("Aircraft")
        // Clearing the log makes the checks below see only requests made after the aircraft layer
        // was switched off.
        TestBackend.requests.clear()
        // The next poll comes after the 12 s of the aircraft layer's interval.
        compose.mainClock.advanceTimeBy(12_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        // Waiting for a fresh fire request proves a poll has run, and two markers show that the
        // aircraft marker is gone.
        compose.waitForMap { m -> m.markers().size == 2 && TestBackend.requests.any { it.endsWith("/fire") } }
        assertTrue(TestBackend.requests.none { it.contains("aircraft") })
        // Titles come from the feature properties: the traffic event_type, and a fixed label for a
        // fire point.
        assertEquals(listOf("🚧 Crash", "🔥 Thermal detection"), map.markers().map { it.title })
        assertEquals("Ice", map.overlays.filterIsInstance<Polygon>().single().title)
    }
}
