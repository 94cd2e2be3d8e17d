/*
 * One report from a source, with six nullable text fields plus cleared, expired, planned and
 * longterm flags.
 */
package com.garronex.dispatch.data

data class RoadReport(
    val source: String,
    val tag: String?,
    val at: String?,
    val text: String?,
    val incidentId: String?,
    val cleared: Boolean,
    val clearedBy: String?,
    val expired: Boolean,
    val expiresAt: String?,
    val planned: Boolean,
    val longterm: Boolean,
)
