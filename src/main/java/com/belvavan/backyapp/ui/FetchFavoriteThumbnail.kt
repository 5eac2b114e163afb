package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.GalleryItem

// Fetches and caches the remote thumbnail of one favorite folder item.
internal suspend fun fetchFavoriteThumbnail(
    model: GalleryViewModel,
    folder: String,
    item: GalleryItem.Remote,
) {
    // Folder comes from the caller, not the item; named arguments keep filename and thumbnailUrl
    // from being swapped.
    model.favoriteThumbnailCache.fetchAndSave(
        folder = folder,
        filename = item.filename,
        url = item.thumbnailUrl,
    )
}
