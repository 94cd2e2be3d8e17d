/*
 * Increments a counter every five seconds, with the first increment after an initial five-second
 * wait.
 */
package com.garronex.dispatch

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun advanceTick(tick: MutableState<Long>) {
    delay(5000)
    while (true) {
        tick.value = tick.value + 1
        delay(5000)
    }
}
