package com.garronex.dispatch.data

/**
 * One live overlay feature, normalized to simple, render-ready fields.
 * Geometry is carried by [point], [ring] or [path]; [heading] is an optional bearing.
 */
data class OverlayFeature(
    val kind: OverlayKind,
    val title: String,
    val subtitle: String?,
    val point: Pair<Double, Double>? = null,
    val ring: List<Pair<Double, Double>>? = null,
    val path: List<Pair<Double, Double>>? = null,
    val fullClosure: Boolean = false,
    val severity: String? = null,
    val heading: Double? = null,
    val isHelicopter: Boolean = false,
    // Aircraft-only: emergency flag and altitude in feet.
    val emergency: Boolean = false,
    val altitudeFt: Double? = null,
)
