package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Appends the next page of the given folder's gallery; returns at once, the page loads in viewModelScope. */
internal fun GalleryViewModel.loadMoreFolderGallery(folder: String) {
    viewModelScope.launch {
        // The folder string is passed on unchanged as the page key.
        appendNextFolderGalleryPage(folder)
    }
}
