package com.belvavan.backyapp

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.ui.GalleryViewModel

/** Drop a pending face album filter, or clear the active one if none is pending. */
internal fun faceAlbumFilterClear(
    viewModel: GalleryViewModel,
    pendingFaceAlbumFilter: MutableState<Set<String>?>,
) {
    // Each call clears only one thing: the pending filter, or the active one if none is pending.
    if (pendingFaceAlbumFilter.value != null) pendingFaceAlbumFilter.value = null
    else viewModel.clearFaceAlbumFilter()
}
