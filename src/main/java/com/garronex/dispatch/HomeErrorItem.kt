/*
 * Renders one centered line of muted text as a lazy-list item, reporting either a failed feed
 * fetch or a pending load, chosen by the errored flag fixed at construction.
 */
package com.garronex.dispatch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The error / loading hint item. */
internal class HomeErrorItem(
    private val errored: Boolean,
) {
    @Composable
    operator fun invoke(column: LazyItemScope) {
        // Only errored true gives the failure message; false always shows the loading text.
        val hint = if (errored) "Couldn't reach the dispatch feed." 
        else "Loading…"

        Text(
            text = hint,
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            color = Muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
