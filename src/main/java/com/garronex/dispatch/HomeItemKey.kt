package com.garronex.dispatch

import com.garronex.dispatch.data.Incident

/** LazyColumn key for the item at an index, taken from [key]. */
class HomeItemKey(
    private val key: (Incident) -> Any,
    private val items: List<Incident>,
) : (Int) -> Any {
    /**
     * i must lie within items; an out-of-range index throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
