package com.garronex.dispatch.data

/**
 * Only geometry defaults to null; the other fields must be passed explicitly.
 */
data class TrafficCall(
    val transcript: String?,
    val callType: String?,
    val audioPath: String?,
    val timestamp: String?,
    // Optional geometry for this call; null when none is known.
    val geometry: MapGeometry? = null,
)
