package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** No-op disposable. */
internal class NoOpDisposable2 : DisposableEffectResult {
    /**
     * Intentionally empty: disposing this result has no side effects.
     */
    override fun dispose() {}
}
