/*
 * A disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
