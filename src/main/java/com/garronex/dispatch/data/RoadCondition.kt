package com.garronex.dispatch.data

/**
 * Aggregated context for a single road.
 */
data class RoadCondition(
    val road: String,
    val key: String,
    val scope: String,
    val status: String,
    val statusLabel: String,      // map-pin label
    val conditions: List<String>,
    val sources: List<String>,
    val planned: Boolean,
    val longterm: Boolean,
    val cleared: Boolean,
    val endedBy: String?,
    val lastAt: String?,
    val reports: List<RoadReport>,
) {
    // County-scope road that is neither cleared, long-term nor planned.
    val isLive: Boolean
        get() = scope == "county" && !cleared && !longterm && !planned
}
