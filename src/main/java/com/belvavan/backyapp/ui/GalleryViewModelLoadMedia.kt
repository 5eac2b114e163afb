package com.belvavan.backyapp.ui

import kotlinx.coroutines.flow.catch

internal suspend fun GalleryViewModel.loadMedia() {
    // Errors are only logged; the flow then ends and the last list stays.
    repository.getCameraAlbumPhotos()
        .catch { it.printStackTrace() }
        .collect { photos ->
            _mediaItems.value = photos
        }
}
