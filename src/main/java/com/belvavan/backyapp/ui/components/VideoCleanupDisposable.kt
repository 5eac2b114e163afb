package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.net.URI

/**
 * Disposable that removes listener, stops/releases player and cleans up any cached local file.
 * Used when [RemoteVideoPlayer] leaves composition.
 *
 * @param exoPlayer The player to clean up
 * @param listener The player listener to remove
 * @param videoBytes The video bytes to clean up (local file)
 * @param effectiveUrl The URL of the video being played
 */
internal class VideoCleanupDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: RemoteVideoPlayerListener,
    private val videoBytes: ByteArray?,
    private val effectiveUrl: String
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first, so stop and release send it no further callbacks.
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        exoPlayer.release()
        // Only a file URL that came with bytes is deleted; other URLs are left alone.
        if (videoBytes != null && effectiveUrl.startsWith("file://")) {
            try {
                // A malformed URI throws and is ignored; a failed delete just returns false.
                val path = URI.create(effectiveUrl).path
                File(path).delete()
            } catch (_: Exception) { }
        }
    }
}
