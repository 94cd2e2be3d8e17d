package com.garronex.dispatch.data

/** An alert relevant to roads. */
data class RoadAdvisory(
    val event: String,     // event name
    val headline: String?, // descriptive headline
    val expires: String?,  // expiry time
)
