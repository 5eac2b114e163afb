/*
 * Detaches an ExoPlayerControlsListener from its player when the owning DisposableEffect is
 * disposed, so the listener stops writing Compose state after that.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Disposable that removes [ExoPlayerControlsListener] from [ExoPlayer].
 */
internal class ExoPlayerControlsListenerDisposable(
    private val player: ExoPlayer,
    private val listener: ExoPlayerControlsListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
