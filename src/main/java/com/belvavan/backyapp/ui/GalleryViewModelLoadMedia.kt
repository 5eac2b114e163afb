package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/** Reads the camera roll into _mediaItems; returns at once, the read runs in viewModelScope. */
internal fun GalleryViewModel.loadMedia() {
    viewModelScope.launch {
        // Errors are only logged; the flow then ends and the last list stays.
        repository.getCameraAlbumPhotos()
            .catch { it.printStackTrace() }
            .collect { photos ->
                _mediaItems.value = photos
            }
    }
}
