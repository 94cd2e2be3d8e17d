/*
 * Wraps RoadsCard as a lazy-list item, passing along the road conditions and tick value fixed at
 * construction.
 */
package com.garronex.dispatch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garronex.dispatch.data.RoadConditions

/** The roads card item. */
internal class HomeRoadsItem(
    private val roads: RoadConditions,
    private val tick: Long,
) {
    @Composable
    operator fun invoke(column: LazyItemScope) {
        RoadsCard(roads, tick)
    }
}
