package com.garronex.dispatch

import com.garronex.dispatch.data.Incident

/**
 * LazyColumn content type for the item at an index, taken from [contentType].
 */
class HomeItemContentType(
    private val contentType: (Incident) -> Any?,
    private val items: List<Incident>,
) : (Int) -> Any? {
    /**
     * i must lie within items; an out-of-range index throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
