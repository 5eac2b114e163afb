/*
 * Lets a DisposableEffect return a result when there is nothing to undo.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** No-op disposable. */
internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
