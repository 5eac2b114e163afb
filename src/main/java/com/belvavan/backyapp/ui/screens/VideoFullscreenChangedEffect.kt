package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Notifies the parent when the viewer enters/exits landscape fullscreen for a video item.
 */
@Composable
internal fun VideoFullscreenChangedEffect(
    landscapeFullscreen: Boolean,
    onVideoLandscapeFullscreenChanged: ((Boolean) -> Unit)?,
) {
    if (onVideoLandscapeFullscreenChanged != null) {
        // It also fires on first composition, and a new callback instance re-reports the current
        // state.
        LaunchedEffect(landscapeFullscreen, onVideoLandscapeFullscreenChanged) {
            onVideoLandscapeFullscreenChanged(landscapeFullscreen)
        }
    }
}
