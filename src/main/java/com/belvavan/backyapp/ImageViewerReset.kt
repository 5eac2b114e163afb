package com.belvavan.backyapp

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.ui.GalleryViewModel

/** When the viewer is closed: clear landscape fullscreen and stop yielding prefetch to the viewer. */
internal fun imageViewerReset(
    viewModel: GalleryViewModel,
    showImageViewer: MutableState<Boolean>,
    videoViewerLandscapeFullscreen: MutableState<Boolean>,
) {
    // While the viewer is open nothing changes; both resets happen only once it is closed.
    if (!showImageViewer.value) {
        videoViewerLandscapeFullscreen.value = false
        viewModel.setOfflineCachePrefetchYieldForViewer(false)
    }
}
