package com.belvavan.backyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel

/** While the viewer is showing, yield offline prefetch if the selected item is a remote video. */
internal fun prefetchYieldUpdate(
    detailGalleryItems: List<GalleryItem>,
    viewModel: GalleryViewModel,
    showImageViewer: MutableState<Boolean>,
    selectedMediaIndex: MutableIntState,
) {
    // A hidden viewer leaves the yield flag unchanged here.
    if (!showImageViewer.value) return
    // An out-of-range index gives null, which sets the yield to false instead of throwing.
    val item = detailGalleryItems.getOrNull(selectedMediaIndex.intValue)
    viewModel.setOfflineCachePrefetchYieldForViewer(item is GalleryItem.Remote && item.isVideo)
}
