/*
 * Bundles one county's road state: a worst label, an hour window, RoadCounts tallies, advisories
 * and road entries.
 */
package com.garronex.dispatch.data

data class RoadConditions(
    val county: String,
    val worst: String,
    val windowHours: Int,
    val counts: RoadCounts,
    val advisories: List<RoadAdvisory>,
    val roads: List<RoadCondition>,
) {
    companion object {
        /**
         * Shared default: blank county, worst "clear", a 12-hour window and all nine counts zero.
         */
        val EMPTY = RoadConditions(
            county = "",
            worst = "clear",
            windowHours = 12,
            counts = RoadCounts(0, 0, 0, 0, 0, 0, 0, 0, 0),
            advisories = emptyList(),
            roads = emptyList(),
        )
    }
}
