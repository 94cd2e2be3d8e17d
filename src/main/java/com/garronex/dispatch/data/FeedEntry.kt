/*
 * Holds one feed record, mostly as nullable strings, and derives from it a fire flag and an
 * incident status.
 */
package com.garronex.dispatch.data

data class FeedEntry(
    val id: String,
    val source: String,
    val channel: String?,
    val incidentType: String,
    val entryKind: String?,
    val area: String?,
    val roadName: String?,
    val units: String?,
    val firstHeardAt: String?,
    val lastHeardAt: String?,
    val summary: String?,
    val groupedBy: String?,
    val isQuery: Boolean,
    val presumedClearedAt: String?,
) {
    val isFire get() = source == "fire"
    /**
     * Only whether presumedClearedAt is set matters, not its value: non-null gives PRESUMED, null
     * gives ACTIVE.
     */
    val status: Incident.Status
        get() = if (presumedClearedAt != null) Incident.Status.PRESUMED else Incident.Status.ACTIVE
}
