/*
 * Detects the viewer going from open to closed by comparing the stored previous flag with the
 * current one, then scrolls the grid and updates that flag.
 */
package com.belvavan.backyapp

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem

// After the viewer closes, scrolls the grid to the last viewed item.
internal suspend fun scrollToSelectedMedia(
  gridGalleryItems: List<GalleryItem>,
  gridState: LazyGridState,
  wasShowingViewer: MutableState<Boolean>,
  showImageViewer: MutableState<Boolean>,
  selectedMediaIndex: MutableIntState,
  selectedAlbum: MutableState<Album?>,
  suppressSearchKeyboardOnReturn: MutableState<Boolean>
) {
  if (wasShowingViewer.value && !showImageViewer.value && gridGalleryItems.isNotEmpty()) {
    // Clamps an out-of-range index, so index 12 with 10 items scrolls to 9.
    val targetIndex = selectedMediaIndex.intValue.coerceIn(0, gridGalleryItems.size - 1)
    gridState.animateScrollToItem(targetIndex)
    if (selectedAlbum.value?.id == "search") {
      suppressSearchKeyboardOnReturn.value = true
    }
  }
  // This always runs, so the next call compares against this call's viewer state.
  wasShowingViewer.value = showImageViewer.value
}
