package com.belvavan.backyapp.ui

import kotlinx.coroutines.delay

/** Reloads media shortly after a media store change. */
internal suspend fun GalleryViewModel.reloadMedia() {
    // Cancelling during this 300 ms pause skips the reload.
    delay(300)
    loadMedia()
}
