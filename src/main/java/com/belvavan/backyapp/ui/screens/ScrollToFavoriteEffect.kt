/*
 * Scrolls the favorites grid to a requested index, then reports the request as done.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import com.belvavan.backyapp.data.GalleryItem
import kotlinx.coroutines.delay

suspend fun scrollToFavoriteEffect(
    scrollToFavoriteIndex: Int?,
    favoritesGalleryItems: List<GalleryItem>,
    favoritesGridState: LazyGridState,
    onScrollToFavoriteDone: () -> Unit
) {
    scrollToFavoriteIndex?.let { index ->
        if (index in favoritesGalleryItems.indices) {
            delay(50)
            favoritesGridState.animateScrollToItem(index)
        }
        // Runs for any non-null index, even one out of range, so the caller hears back either way.
        onScrollToFavoriteDone()
    }
}
