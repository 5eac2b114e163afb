/*
 * Detaches a RemoteVideoPlayerPlayingListener from its player when the owning DisposableEffect is
 * disposed, so the isPlaying state stops tracking that player.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Disposable that removes [RemoteVideoPlayerPlayingListener] from [ExoPlayer].
 */
internal class PlayingListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: RemoteVideoPlayerPlayingListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
