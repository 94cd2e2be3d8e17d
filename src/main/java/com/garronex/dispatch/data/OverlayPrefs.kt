package com.garronex.dispatch.data

/** Per-overlay show/hide. */
data class OverlayPrefs(
    val traffic: Boolean = true,
    val weather: Boolean = true,
    val fire: Boolean = true,
    val aircraft: Boolean = true,
)
