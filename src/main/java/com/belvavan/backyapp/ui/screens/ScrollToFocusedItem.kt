/*
 * Scrolls the grid to a focused gallery item, highlights it for 1.2 seconds with a haptic tick,
 * then reports the focus as handled. With no focus or no match nothing runs, so the callback is
 * not called.
 */
package com.belvavan.backyapp.ui.screens

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.GalleryItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

suspend fun scrollToFocusedItem(
    focusItemInGrid: GalleryItem?,
    galleryItems: List<GalleryItem>,
    gridState: LazyGridState,
    mediaGridStartIndex: Int,
    viewRoot: View,
    onFocusItemHandled: () -> Unit,
    backedUpFileMap: Map<Long, String>,
    highlightedGridItemIndex: MutableState<Int?>,
) {
    val focus = focusItemInGrid ?: return
    val idx = when (focus) {
        is GalleryItem.Remote -> {
            // A null folder counts as "default" on both sides, so two items with null folders
            // match.
            val folder = focus.folder ?: "default"
            galleryItems.indexOfFirst { it is GalleryItem.Remote && it.filename == focus.filename && (it.folder ?: "default") == folder }
                .takeIf { it >= 0 }
                // Fall back to a local item that was backed up under the same file name.
                ?: galleryItems.indexOfFirst { it is GalleryItem.Local && backedUpFileMap[it.id] == focus.filename }
        }
        is GalleryItem.Local -> galleryItems.indexOfFirst { it is GalleryItem.Local && it.id == focus.id }
    }
    if (idx >= 0) {
        yield()
        // Gallery indexes are offset by mediaGridStartIndex to get grid positions; for example,
        // idx 3 with a start of 2 scrolls to grid item 5.
        gridState.animateScrollToItem(idx + mediaGridStartIndex)
        highlightedGridItemIndex.value = idx
        viewRoot.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        delay(1200)
        // Clears the highlight only if no newer highlight replaced this one during the delay.
        if (highlightedGridItemIndex.value == idx) highlightedGridItemIndex.value = null
        onFocusItemHandled()
    }
}
