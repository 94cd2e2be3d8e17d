/*
 * Fetches JSON from the backend with blocking OkHttp calls and turns it into the app's incident,
 * call, road-condition and map-overlay models. Each public suspend function switches to
 * Dispatchers.IO, builds a URL from BASE, sends it through get, and parses the body with org.json.
 * A failed status or a missing array gives an empty list, empty map, zero or null rather than an
 * error, though a body that is not JSON can still throw except where runCatching guards it.
 * Geometry takes two routes: parseGeometry for call locations and rawGeom for overlay features,
 * both turning GeoJSON's [lon, lat] into (lat, lon) pairs. The shared state is the one
 * OkHttpClient and the base address, read once when the object initializes.
 */
package com.garronex.dispatch.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Thin client over the backend's JSON API.
 */
object Api {
    /** The backend's address: the system property `dispatch.base`, or the public server. */
    val BASE: String = System.getProperty("dispatch.base", "https://scanner.example")
    /**
     * Built from BASE when the object initializes, so changing the dispatch.base property later
     * does not change this or the next URL.
     */
    val STREAM_URL = "$BASE/audio"
    val DONATE_URL = "$BASE/donate"

    /**
     * One shared client so connections are pooled across every request here; connects wait up to
     * 10 s and reads up to 15 s. An IOException from execute, such as a timeout, is not caught in
     * get and reaches the caller; only fetchOverlay wraps it.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Plain blocking GET returning the body text, or null on a non-success response or missing body. */
    internal fun get(url: String): String? =
        client.newCall(Request.Builder().url(url).header("Accept", "application/json").build())
            .execute().use { if (it.isSuccessful) it.body?.string() else null }

    /**
     * limit goes into the query string unchanged; the server decides how it is applied.
     */
    suspend fun incidents(limit: Int = 40): List<Incident> = withContext(Dispatchers.IO) {
        val body = get("$BASE/api/incidents?limit=$limit") ?: return@withContext emptyList()
        // JSONObject(body) throws if the body is not a JSON object, and nothing in this function
        // catches that.
        val items = JSONObject(body).optJSONArray("items") ?: return@withContext emptyList()
        buildList {
            for (i in 0 until items.length()) {
                // Each item is parsed on its own, so one bad item is dropped instead of failing
                // the list; for example, three items where the second lacks "id" yield two
                // incidents.
                runCatching { parseIncident(items.getJSONObject(i)) }.getOrNull()?.let { add(it) }
            }
        }
    }

    /**
     * Unlike incidents, items are not guarded one by one: an entry that is not an object makes
     * getJSONObject throw and fails the whole call.
     */
    suspend fun incidentCalls(id: String): List<TrafficCall> = withContext(Dispatchers.IO) {
        val body = get("$BASE/api/incidents/$id/calls") ?: return@withContext emptyList()
        val items = JSONObject(body).optJSONArray("items") ?: return@withContext emptyList()
        (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            // Missing or blank fields become null through strOrNull, and geometry is null when the
            // call has no usable Point or Polygon location.
            TrafficCall(
                transcript = o.strOrNull("transcript"),
                callType = o.strOrNull("call_type"),
                audioPath = o.strOrNull("audio_path"),
                timestamp = o.strOrNull("timestamp"),
                geometry = parseGeometry(o),
            )
        }
    }

    /** Maps each incident_id to the geometry of its first call that has one. */
    suspend fun incidentGeo(limit: Int = 120): Map<String, MapGeometry> = withContext(Dispatchers.IO) {
        val body = get("$BASE/api/calls?limit=$limit") ?: return@withContext emptyMap()
        // Three body shapes are accepted, tried in this order: a bare array, an object with
        // "items", or an object with "calls".
        val root = runCatching { JSONArray(body) }.getOrNull()
            ?: JSONObject(body).optJSONArray("items")
            ?: JSONObject(body).optJSONArray("calls")
            ?: return@withContext emptyMap()
        val out = mutableMapOf<String, MapGeometry>()
        for (i in 0 until root.length()) {
            val o = root.getJSONObject(i)
            val iid = o.strOrNull("incident_id") ?: continue
            // Once an incident has a geometry, later calls are skipped; a call without geometry
            // leaves the slot open. For example, for calls A (incident 7, no location), B (7,
            // point) and C (7, point), B's point is kept and C is ignored.
            if (iid in out) continue
            parseGeometry(o)?.let { out[iid] = it }
        }
        out
    }

    /** Current viewer count for [id], or 0 when unavailable. */
    suspend fun viewers(id: String): Int = withContext(Dispatchers.IO) {
        // Any failure to parse, or a missing "count", gives 0, so callers cannot tell "no viewers"
        // from "unknown".
        val body = get("$BASE/api/viewers?id=$id") ?: return@withContext 0
        runCatching { JSONObject(body).optInt("count", 0) }.getOrDefault(0)
    }

    /**
     * Only the text after the last '/' is kept: "a/b/c.mp3" becomes "$BASE/api/clip/c.mp3", and a
     * path with no slash is used whole.
     */
    fun clipUrl(audioPath: String): String =
        "$BASE/api/clip/" + audioPath.substringAfterLast('/')

    fun sharePage(id: String): String = "$BASE/i/$id"

    /** Build one [Incident] from an incident JSON object. */
    private fun parseIncident(o: JSONObject): Incident {
        // tone_pair is optional; without it both tones are null. The type falls back to "Dispatch"
        // when the key is absent.
        val tp = o.optJSONObject("tone_pair")
        // getString("id") throws when id is missing, and incidents' runCatching turns that into a
        // skipped item.
        return Incident(
            id = o.getString("id"),
            type = o.optString("incident_type", "Dispatch"),
            area = o.strOrNull("area"),
            firstHeardAt = o.strOrNull("first_heard_at"),
            lastHeardAt = o.strOrNull("last_heard_at"),
            summary = o.strOrNull("summary"),
            presumedClearedAt = o.strOrNull("presumed_cleared_at"),
            clearedAt = o.strOrNull("cleared_at"),
            toneA = tp?.strOrNull("a_hz"),
            toneB = tp?.strOrNull("b_hz"),
        )
    }

    /** Road conditions summary, or null when the request returns nothing. */
    suspend fun roads(): RoadConditions? = withContext(Dispatchers.IO) {
        val body = get("$BASE/api/roads") ?: return@withContext null
        val j = JSONObject(body)
        // Missing sections fall back to empty JSON so the model still builds, with zero counts and
        // empty lists.
        val counts = j.optJSONObject("counts") ?: JSONObject()
        val adv = j.optJSONArray("advisories") ?: JSONArray()
        val rds = j.optJSONArray("roads") ?: JSONArray()
        // Defaults when keys are missing: worst is "clear", the window is 12 hours, and each count
        // is 0 through optInt.
        RoadConditions(
            county = j.optString("county", "Transylvania"),
            worst = j.optString("worst", "clear"),
            windowHours = j.optInt("window_hours", 12),
            counts = RoadCounts(
                closed = counts.optInt("closed"),
                plannedClosed = counts.optInt("planned_closed"),
                blocked = counts.optInt("blocked"),
                hazard = counts.optInt("hazard"),
                caution = counts.optInt("caution"),
                roadwork = counts.optInt("roadwork"),
                longterm = counts.optInt("longterm"),
                nearby = counts.optInt("nearby"),
                cleared = counts.optInt("cleared"),
            ),
            advisories = (0 until adv.length()).mapNotNull { i ->
                adv.optJSONObject(i)?.let { a ->
                    RoadAdvisory(a.optString("event"), a.strOrNull("headline"), a.strOrNull("expires"))
                }
            },
            roads = (0 until rds.length()).mapNotNull { i ->
                rds.optJSONObject(i)?.let { r ->
                    val reps = r.optJSONArray("reports") ?: JSONArray()
                    // Entries in the roads and reports arrays that are not objects are skipped by
                    // mapNotNull. Conditions and sources drop blank strings via toStringList, and
                    // the boolean flags default to false.
                    RoadCondition(
                        road = r.optString("road"),
                        key = r.optString("key"),
                        scope = r.optString("scope", "county"),
                        status = r.optString("status", "clear"),
                        statusLabel = r.optString("status_label", ""),
                        conditions = toStringList(r.optJSONArray("conditions")),
                        sources = toStringList(r.optJSONArray("sources")),
                        planned = r.optBoolean("planned"),
                        longterm = r.optBoolean("longterm"),
                        cleared = r.optBoolean("cleared"),
                        endedBy = r.strOrNull("ended_by"),
                        lastAt = r.strOrNull("last_at"),
                        reports = (0 until reps.length()).mapNotNull { j2 ->
                            reps.optJSONObject(j2)?.let { p ->
                                RoadReport(
                                    source = p.optString("source"),
                                    tag = p.strOrNull("tag"),
                                    at = p.strOrNull("at"),
                                    text = p.strOrNull("text"),
                                    incidentId = p.strOrNull("incident_id"),
                                    cleared = p.optBoolean("cleared"),
                                    clearedBy = p.strOrNull("cleared_by"),
                                    expired = p.optBoolean("expired"),
                                    expiresAt = p.strOrNull("expires_at"),
                                    planned = p.optBoolean("planned"),
                                    longterm = p.optBoolean("longterm"),
                                )
                            }
                        },
                    )
                }
            },
        )
    }

    /** Geo overlays (traffic/weather/fire/aircraft): responses are GeoJSON
     *  FeatureCollections, one feed per enabled overlay type.
     */
    suspend fun overlays(prefs: OverlayPrefs): List<OverlayFeature> =
        withContext(Dispatchers.IO) {
            // Feeds are fetched one after another in this order: traffic, weather, fire, then
            // aircraft. Each feed fails on its own and leaves the others' features in the list.
            buildList {
                // Traffic needs a point, so a LineString, which gives none, is dropped.
                // full_closure picks the title prefix and adds the " — FULL CLOSURE" suffix; the
                // detail is road, or description when there is no road.
                if (prefs.traffic) addAll(fetchOverlay("traffic") { p, g ->
                    val full = p.optBoolean("full_closure")
                    if (g.point == null) null else OverlayFeature(
                        OverlayKind.TRAFFIC,
                        (if (full) "\u26d4 " else "\uD83D\uDEA7 ") +
                            (p.strOrNull("event_type") ?: "Traffic") +
                            (if (full) " — FULL CLOSURE" else ""),
                        p.strOrNull("road") ?: p.strOrNull("description"),
                        g.point, null, null, full,
                    )
                })
                // Weather keeps both the point and the polygon ring, with no null check, so a
                // geometry that yields neither still makes a feature with no position.
                if (prefs.weather) addAll(fetchOverlay("weather") { p, g ->
                    OverlayFeature(
                        OverlayKind.WEATHER,
                        p.strOrNull("event") ?: "Weather alert",
                        p.strOrNull("headline") ?: p.strOrNull("area_desc"),
                        g.point, g.ring, severity = p.strOrNull("severity"),
                    )
                })
                // Detail reads like "FRP 0.0 MW · conf —" when frp and confidence are both
                // missing.
                if (prefs.fire) addAll(fetchOverlay("fire") { p, g ->
                    if (g.point == null) null else OverlayFeature(
                        OverlayKind.FIRE,
                        "\uD83D\uDD25 Thermal detection",
                        "FRP ${p.optDouble("frp", 0.0)} MW · conf " +
                            (p.strOrNull("confidence") ?: "—"),
                        g.point,
                    )
                })
                // One preference enables two feeds: current positions and the last-hour tracks.
                if (prefs.aircraft) {
                    addAll(fetchOverlay("aircraft") { p, g ->
                        if (g.point == null) null else {
                            // Counted as an emergency for any non-blank value other than "none".
                            val emerg = p.strOrNull("emergency")
                            // The name falls back from callsign to registration to icao to
                            // "Aircraft". The detail joins type and altitude with " · ", with
                            // altitude truncated by toInt, so 3500.7 shows as "3500 ft". With
                            // neither present, the blank string becomes null.
                            OverlayFeature(
                                OverlayKind.AIRCRAFT,
                                (if (p.optBoolean("is_helicopter")) "\uD83D\uDE81 " else "\u2708\uFE0F ") +
                                    (p.strOrNull("callsign") ?: p.strOrNull("registration")
                                        ?: p.strOrNull("icao") ?: "Aircraft"),
                                listOfNotNull(
                                    p.strOrNull("aircraft_type"),
                                    if (p.isNull("altitude_ft")) null
                                    else "${p.optDouble("altitude_ft").toInt()} ft",
                                ).joinToString(" · ").ifBlank { null },
                                g.point,
                                heading = if (p.isNull("heading")) null else p.optDouble("heading"),
                                isHelicopter = p.optBoolean("is_helicopter"),
                                emergency = emerg != null && emerg != "none",
                                altitudeFt = if (p.isNull("altitude_ft")) null else p.optDouble("altitude_ft"),
                            )
                        }
                    })
                    // Tracks need a path, which rawGeom gives only for a LineString with at least
                    // two valid points. The title may end up an empty string when both ids are
                    // absent.
                    addAll(fetchOverlay("aircraft_tracks") { p, g ->
                        if (g.path == null) null else OverlayFeature(
                            OverlayKind.AIRCRAFT_TRACK,
                            (p.strOrNull("callsign") ?: p.strOrNull("icao") ?: "").trim(),
                            "last hour",
                            isHelicopter = p.optBoolean("is_helicopter"),
                            path = g.path,
                        )
                    })
                }
            }
        }

    /** Fetch one overlay FeatureCollection and map each feature via [transform]. */
    private suspend fun fetchOverlay(
        feed: String,
        transform: (JSONObject, RawGeom) -> OverlayFeature?,
    ): List<OverlayFeature> = withContext(Dispatchers.IO) {
        // A feed that times out or can't be reached yields no features, like one that answers an error.
        val body = runCatching { get("$BASE/api/overlays/$feed") }.getOrNull()
            ?: return@withContext emptyList()
        // A body that is not a JSON object yields no features, without throwing.
        val feats = runCatching { JSONObject(body).optJSONArray("features") }
            .getOrNull() ?: return@withContext emptyList()
        (0 until feats.length()).mapNotNull { i ->
            runCatching {
                val f = feats.getJSONObject(i)
                // Unsupported or unusable geometry returns null from the runCatching block, and
                // mapNotNull drops the feature.
                val g = rawGeom(f.optJSONObject("geometry")) ?: return@runCatching null
                // Properties default to an empty object, so transform's lookups see missing keys
                // and use their fallbacks. An exception in transform drops only this feature.
                transform(f.optJSONObject("properties") ?: JSONObject(), g)
            }.getOrNull()
        }
    }

    /** GeoJSON coords are [lon, lat]; pairs here are (lat, lon). For a
     *  MultiPolygon, the largest sub-polygon's outer ring is kept.
     */
    private data class RawGeom(
        val point: Pair<Double, Double>? = null,
        val ring: List<Pair<Double, Double>>? = null,
        val path: List<Pair<Double, Double>>? = null,
    )

    /**
     * Maps one GeoJSON geometry to RawGeom. It returns null for a missing object, missing
     * coordinates or an unknown type.
     */
    private fun rawGeom(geo: JSONObject?): RawGeom? {
        if (geo == null) return null
        val c = geo.optJSONArray("coordinates") ?: return null
        fun pair(a: JSONArray?): Pair<Double, Double>? {
            if (a == null) return null
            // Missing or non-numeric values become NaN, so the pair is rejected instead of landing
            // at 0,0.
            val lon = a.optDouble(0, Double.NaN)
            val lat = a.optDouble(1, Double.NaN)
            return if (lat.isNaN() || lon.isNaN()) null else Pair(lat, lon)
        }
        /**
         * Bad vertices are skipped rather than failing the whole line or ring.
         */
        fun line(a: JSONArray) = (0 until a.length()).mapNotNull { pair(a.optJSONArray(it)) }
        /**
         * For a Polygon, the point is the outer ring's first vertex, not its center, and an empty
         * ring gives null.
         */
        return when (geo.optString("type")) {
            "Point" -> pair(c)?.let { RawGeom(point = it) }
            "Polygon" -> c.optJSONArray(0)?.let { line(it) }
                ?.takeIf { it.isNotEmpty() }?.let { RawGeom(point = it.first(), ring = it) }
            "MultiPolygon" -> {
                // Sub-polygons are compared by vertex count, and a tie keeps the earlier one, so
                // rings of 5, 9 and 9 vertices pick the second.
                var best: List<Pair<Double, Double>>? = null
                for (i in 0 until c.length()) {
                    val outer = c.optJSONArray(i)?.optJSONArray(0) ?: continue
                    val ring = line(outer)
                    if (best == null || ring.size > best.size) best = ring
                }
                // If every outer ring is empty, best is an empty list and first() throws;
                // fetchOverlay's runCatching then drops the feature.
                best?.let { RawGeom(point = it.first(), ring = it) }
            }
            "LineString" -> line(c).takeIf { it.size >= 2 }?.let { RawGeom(path = it) }
            else -> null
        }
    }

    /**
     * Null or blank elements are dropped, and other values are taken as their string form.
     */
    private fun toStringList(arr: JSONArray?): List<String> =
        if (arr == null) emptyList()
        else (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }

    /** JSONObject accessor that maps missing, null or blank values to null. */
    private fun JSONObject.strOrNull(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /**
     * Turn a call's `location_geometry` JSON into a map center.
     * Point -> that coordinate. Polygon -> the centroid of its outer ring, plus the ring itself.
     */
    private fun parseGeometry(call: JSONObject): MapGeometry? {
        // Only Point and Polygon are handled; any other type, or missing coordinates, gives null.
        val geo = call.optJSONObject("location_geometry") ?: return null
        val type = geo.optString("type")
        val coords = geo.optJSONArray("coordinates") ?: return null
        // Precision and label text pass through unchanged, whatever the geometry type.
        val precision = call.strOrNull("location_precision")
        val text = call.strOrNull("location_text")
        return when (type) {
            "Point" -> {
                // GeoJSON is [lon, lat]; map needs lat, lon.
                val lon = coords.optDouble(0, Double.NaN)
                val lat = coords.optDouble(1, Double.NaN)
                if (lat.isNaN() || lon.isNaN()) null
                else MapGeometry(Pair(lat, lon), precision = precision, label = text)
            }
            "Polygon" -> {
                // coordinates[0] is the outer ring of [lon, lat] pairs -> centroid.
                val ring = coords.optJSONArray(0) ?: return null
                // Malformed vertices are skipped; if none remain, there is no center to give.
                val pts = ArrayList<Pair<Double, Double>>(ring.length())
                for (i in 0 until ring.length()) {
                    val v = ring.optJSONArray(i) ?: continue
                    val lon = v.optDouble(0, Double.NaN)
                    val lat = v.optDouble(1, Double.NaN)
                    if (!lat.isNaN() && !lon.isNaN()) pts.add(Pair(lat, lon))
                }
                if (pts.isEmpty()) return null
                // The center is the plain mean of the vertices, not an area centroid, and
                // GeoJSON's closing vertex is counted twice. For example, the ring
                // [0,0],[2,0],[2,2],[0,2],[0,0] gives (0.8, 0.8), not (1, 1).
                var sLat = 0.0; var sLon = 0.0
                for (p in pts) sLat += p.first
                for (p in pts) sLon += p.second
                MapGeometry(Pair(sLat / pts.size, sLon / pts.size), pts, precision, text)
            }
            else -> null
        }
    }
}
