package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** No-op disposable. */
internal class NoOpDisposable3 : DisposableEffectResult {
    /**
     * Intentionally empty: there is nothing to release on disposal.
     */
    override fun dispose() {}
}
