package com.garronex.dispatch

import androidx.compose.runtime.DisposableEffectResult

/**
 * [DisposableEffectResult] whose [dispose] does nothing.
 */
class AppRootNoopDispose : DisposableEffectResult {
    /** No-op: nothing to release. */
    override fun dispose() {}
}
