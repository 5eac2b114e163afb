package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** No-op disposable. */
internal class NoOpDisposable4 : DisposableEffectResult {
    /**
     * Intentionally empty: disposing this result does nothing at all.
     */
    override fun dispose() {}
}
