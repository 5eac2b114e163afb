package com.belvavan.backyapp

import com.belvavan.backyapp.ui.GalleryViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the reconnect work on the IO dispatcher unless the device was dropped. */
internal suspend fun recoverDroppedDesktopLink(viewModel: GalleryViewModel, activity: MainActivity) {
    // When the drop flag is set this returns early, so reconnectAfterDrop never runs.
    if (viewModel.deviceWasDropped.value) return
    withContext(Dispatchers.IO) { activity.reconnectAfterDrop() }
}
