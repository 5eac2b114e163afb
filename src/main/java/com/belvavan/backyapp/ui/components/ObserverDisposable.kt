/*
 * Unregisters a RemoteVideoPlayerLifecycleObserver from the process-wide lifecycle when the effect
 * is disposed, so it no longer reacts to the app stopping.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Disposable that removes the lifecycle observer on dispose.
 */
internal class ObserverDisposable(
    private val observer: RemoteVideoPlayerLifecycleObserver
) : DisposableEffectResult {
    override fun dispose() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
    }
}
