/*
 * Holds one sheriff call record. Every field except id may be null, including roadVerified, so an
 * unknown check differs from false.
 */
package com.garronex.dispatch.data

data class SheriffCall(
    val id: String,
    val timestamp: String?,
    val callType: String?,
    val transcript: String?,
    val unit: String?,
    val unitStatus: String?,
    val roadName: String?,
    val roadVerified: Boolean?,
    val area: String?,
    val entryKind: String?,
)
