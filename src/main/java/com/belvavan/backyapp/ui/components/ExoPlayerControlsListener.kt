/*
 * Copies an ExoPlayer's playing flag and, once it is ready or ended, its duration into Compose
 * state so the UI recomposes.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Listener that updates [isPlaying] and [durationMs] from [player].
 */
internal class ExoPlayerControlsListener(
    private val isPlaying: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val durationMs: MutableState<Long>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlayingValue: Boolean) {
        isPlaying.value = isPlayingValue
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
            val d = player.duration
            // An unknown duration is reported as a negative value, so this keeps the previous
            // duration instead of storing it.
            if (d > 0) durationMs.value = d
        }
    }
}
