package com.garronex.dispatch.data

data class MapGeometry(
    val point: Pair<Double, Double>,
    // Outline of an approximate area, or null when the point is exact.
    val ring: List<Pair<Double, Double>>? = null,
    val precision: String? = null,
    val label: String? = null,
) {
    /**
     * Approximate exactly when a ring is set; point is present either way.
     */
    val isApproximate: Boolean get() = ring != null
}
