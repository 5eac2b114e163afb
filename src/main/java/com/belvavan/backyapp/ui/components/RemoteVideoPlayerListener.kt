package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/**
 * Listener that updates ready state and video size for remote video player,
 * and switches to the second URL attempt on the first playback error.
 */
internal class RemoteVideoPlayerListener(
    private val isReady: MutableState<Boolean>,
    private val videoSize: MutableState<VideoSize>,
    private val proxyUrl: String?,
    private val videoUrl: String?,
    private val urlAttempt: MutableIntState
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // The flag is only ever set to true and is never cleared here.
        if (playbackState == Player.STATE_READY) isReady.value = true
    }

    override fun onVideoSizeChanged(videoSizeValue: VideoSize) {
        // Zero-sized reports are ignored, so the last real size stays in place.
        if (videoSizeValue.width > 0 && videoSizeValue.height > 0) {
            videoSize.value = videoSizeValue
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Only the first error switches, and only when both URLs exist. Later errors leave the
        // attempt at 1.
        if (urlAttempt.intValue == 0 && proxyUrl != null && videoUrl != null) {
            urlAttempt.intValue = 1
        }
    }
}
