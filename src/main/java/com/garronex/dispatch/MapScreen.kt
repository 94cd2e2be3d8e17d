package com.garronex.dispatch

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.garronex.dispatch.data.Api
import com.garronex.dispatch.data.Incident
import com.garronex.dispatch.data.MapFeature
import com.garronex.dispatch.data.MapGeometry
import com.garronex.dispatch.data.OverlayFeature
import com.garronex.dispatch.data.OverlayKind
import com.garronex.dispatch.data.OverlayPrefs
import com.garronex.dispatch.map.Basemap

import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/** The tile source that draws each basemap style. */
internal fun tileSource(basemap: Basemap): ITileSource = when (basemap) {
    Basemap.DARK -> XYTileSource("CartoDark", 0, 19, 256, ".png", arrayOf("https://basemaps.cartocdn.com/dark_all/"))
    Basemap.STREETS -> TileSourceFactory.MAPNIK
    Basemap.TERRAIN -> TileSourceFactory.OpenTopo
    Basemap.SATELLITE -> TileSourceFactory.USGS_SAT
}

private fun Pair<Double, Double>.geo() = GeoPoint(first, second)

/**
 * The map: each incident with a known place, and the live overlays, each of which can be hidden.
 * Tapping an incident's marker opens it.
 */
@Composable
fun MapScreen(incidents: List<Incident>, onBack: () -> Unit, onOpenIncident: (String) -> Unit) {
    val context = LocalContext.current
    val basemap = remember { savedBasemap(context) }
    var geo by remember { mutableStateOf<Map<String, MapGeometry>>(emptyMap()) }
    LaunchedEffect(Unit) { geo = runCatching { Api.incidentGeo() }.getOrDefault(emptyMap()) }
    val ovPrefs = remember { mutableStateOf(OverlayPrefs()) }
    val overlays = remember { mutableStateOf(emptyList<OverlayFeature>()) }
    LaunchedEffect(Unit) { pollOverlays(ovPrefs, overlays) }
    val features = incidents.mapNotNull { inc ->
        geo[inc.id]?.let { MapFeature(inc.id, inc.type, inc.area, it, inc.status == Incident.Status.ACTIVE) }
    }
    val feats = overlays.value

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = onBack) { Text("← Back", color = Gold) }
            val p = ovPrefs.value
            // Each switch changes what the next poll fetches.
            listOf(
                Triple("Traffic", p.traffic) { on: Boolean -> p.copy(traffic = on) },
                Triple("Weather", p.weather) { on: Boolean -> p.copy(weather = on) },
                Triple("Fire", p.fire) { on: Boolean -> p.copy(fire = on) },
                Triple("Aircraft", p.aircraft) { on: Boolean -> p.copy(aircraft = on) },
            ).forEach { (label, on, set) ->
                TextButton(onClick = { ovPrefs.value = set(!on) }) {
                    Text((if (on) "✓ " else "") + label, color = if (on) Ember else Muted, fontSize = 12.sp)
                }
            }
        }
        AndroidView(
            factory = {
                MapView(it).apply {
                    setTileSource(tileSource(basemap))
                    setMultiTouchControls(true)
                    controller.setZoom(11.0)
                    controller.setCenter(GeoPoint(35.23, -82.73))
                }
            },
            update = { map -> drawMap(map, features, feats, onOpenIncident) },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/** Redraws every overlay: the live features under the incidents. */
private fun drawMap(map: MapView, features: List<MapFeature>, feats: List<OverlayFeature>, onOpen: (String) -> Unit) {
    map.overlays.clear()
    feats.forEach { f ->
        val color = when (f.kind) {
            OverlayKind.TRAFFIC -> Ember
            OverlayKind.WEATHER -> Gold
            OverlayKind.FIRE -> Ember
            OverlayKind.AIRCRAFT, OverlayKind.AIRCRAFT_TRACK -> Muted
        }.toArgb()
        f.ring?.let { ring ->
            map.overlays.add(Polygon(map).apply {
                points = ring.map { it.geo() }
                title = f.title
                outlinePaint.color = color
                fillPaint.color = color and 0x33FFFFFF
            })
        }
        f.path?.let { path ->
            map.overlays.add(Polyline(map).apply {
                setPoints(path.map { it.geo() })
                title = f.title
                outlinePaint.color = color
            })
        }
        // A weather area is drawn by its ring alone.
        if (f.point != null && f.ring == null) {
            map.overlays.add(Marker(map).apply {
                position = f.point.geo()
                title = if (f.emergency) "🚨 EMERGENCY ${f.title}" else f.title
                snippet = f.subtitle
                // osmdroid turns a marker against its rotation; a heading turns clockwise from north.
                f.heading?.let { rotation = -it.toFloat() }
            })
        }
    }
    features.forEach { f ->
        f.geometry.ring?.let { ring ->
            map.overlays.add(Polygon(map).apply {
                points = ring.map { it.geo() }
                outlinePaint.color = Ember.toArgb()
                fillPaint.color = Ember.toArgb() and 0x22FFFFFF
            })
        }
        map.overlays.add(Marker(map).apply {
            id = f.incidentId
            position = f.geometry.point.geo()
            title = f.title
            snippet = f.subtitle
            // Incidents no longer active are drawn faded.
            alpha = if (f.active) 1f else 0.5f
            setOnMarkerClickListener { _, _ -> onOpen(f.incidentId); true }
        })
    }
    map.invalidate()
}
