/*
 * Nine integer tallies by road status, used as RoadConditions.counts; no range is enforced.
 */
package com.garronex.dispatch.data

data class RoadCounts(
    val closed: Int,
    val plannedClosed: Int,
    val blocked: Int,
    val hazard: Int,
    val caution: Int,
    val roadwork: Int,
    val longterm: Int,
    val nearby: Int,
    val cleared: Int,
)
