/*
 * Renders one favorites grid cell by its index and sends clicks back to the caller.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.GalleryItem

private class FavoritesGridItemContent(
    private val favList: List<GalleryItem>,
    private val onFavoriteItemClick: (Int) -> Unit,
    private val onGetFavoriteImageSource: (GalleryItem.Remote) -> String?,
    private val showFavoriteInfoItem: MutableState<GalleryItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be a valid index into favList; an index out of range throws.
        val item = favList[index]
        // Only remote items ask for an image source; local items and a null source both become an
        // empty string.
        val imgSource = (item as? GalleryItem.Remote)?.let { onGetFavoriteImageSource(it) }.orEmpty()
        FavoritesGridItem(
            item = item,
            imageSource = imgSource,
            onClick = { onFavoriteItemClick(index) },
            onInfoClick = { showFavoriteInfoItem.value = item }
        )
    }
}
