package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** No-op disposable. */
internal class NoOpDisposable5 : DisposableEffectResult {
    /**
     * Intentionally empty: disposal leaves every resource and listener untouched.
     */
    override fun dispose() {}
}
