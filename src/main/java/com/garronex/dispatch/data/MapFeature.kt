/*
 * Pairs an incident id with display text, a geometry and an active flag.
 */
package com.garronex.dispatch.data

data class MapFeature(
    val incidentId: String,
    val title: String,
    val subtitle: String?,
    val geometry: MapGeometry,
    val active: Boolean,
)
