package com.belvavan.backyapp.ui.components

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.belvavan.backyapp.ConfigurationChangeGuard

/**
 * Lifecycle observer that pauses the player when the app goes to background,
 * unless a configuration change is in progress.
 */
internal class RemoteVideoPlayerLifecycleObserver(
    private val exoPlayer: ExoPlayer
) : DefaultLifecycleObserver {
    override fun onStop(owner: LifecycleOwner) {
        // Returning early keeps playback running while a configuration change is in progress.
        if (ConfigurationChangeGuard.isChangingConfigurations) return
        exoPlayer.pause()
        // Clearing playWhenReady also stops the player from resuming on its own later.
        exoPlayer.playWhenReady = false
    }
}
