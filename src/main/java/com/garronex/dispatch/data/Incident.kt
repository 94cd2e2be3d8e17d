/*
 * Holds one incident's fields as nullable strings and derives its status from which clearing times
 * are set.
 */
package com.garronex.dispatch.data

data class Incident(
    val id: String,
    val type: String,
    val area: String?,
    val firstHeardAt: String?,
    val lastHeardAt: String?,
    val summary: String?,
    val presumedClearedAt: String?,
    val clearedAt: String?,
    val toneA: String?,
    val toneB: String?,
) {
    val status: Status
        get() = when {
            // Checked first, so an incident with both times set reads CLEARED.
            clearedAt != null -> Status.CLEARED
            presumedClearedAt != null -> Status.PRESUMED
            else -> Status.ACTIVE
        }

    enum class Status { ACTIVE, PRESUMED, CLEARED }
}
