package com.belvavan.backyapp.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Listener that updates isPlaying state from the player.
 */
internal class RemoteVideoPlayerPlayingListener(
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlayingValue: Boolean) {
        // Copies the player's playing flag into Compose state on every change.
        isPlaying.value = isPlayingValue
    }
}
