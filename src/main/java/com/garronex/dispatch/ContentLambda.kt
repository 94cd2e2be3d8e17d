/*
 * Wraps a (Composer, Int) lambda as a Function2 whose invoke forwards both arguments unchanged.
 */
package com.garronex.dispatch

import androidx.compose.runtime.Composer

@JvmInline
value class ContentLambda(private val content: (Composer, Int) -> Unit) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        content(composer, changed)
    }
}
