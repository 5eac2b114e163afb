/*
 * Stores the favorites list in the state only when the list has items.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.GalleryItem

suspend fun lastNonEmptyFavoritesEffect(
    favoritesGalleryItems: List<GalleryItem>,
    lastNonEmptyFavorites: MutableState<List<GalleryItem>>
) {
    // An empty list leaves the last stored list in place.
    if (favoritesGalleryItems.isNotEmpty()) {
        lastNonEmptyFavorites.value = favoritesGalleryItems
    }
}
