package com.garronex.dispatch.map

/**
 * Available basemap styles, each with a display label.
 */
enum class Basemap(val label: String) {
    DARK("Dark"),
    STREETS("Streets"),
    TERRAIN("Terrain"),
    SATELLITE("Satellite");

    /**
     * Matching is case-sensitive on the enum name, so labels like "Streets" yield DARK.
     */
    companion object {
        /** Looks up a basemap by enum name, falling back to [DARK] when none matches. */
        fun from(name: String?): Basemap =
            entries.firstOrNull { it.name == name } ?: DARK
    }
}
