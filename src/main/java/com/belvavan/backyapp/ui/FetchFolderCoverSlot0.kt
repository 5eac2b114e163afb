package com.belvavan.backyapp.ui

// Fetches the first thumbnail URL of a folder into the album cover cache for slot 0.
internal suspend fun fetchFolderCoverSlot0(model: GalleryViewModel, folder: String, urls: List<String>) {
    // urls must be non-empty, or urls[0] throws IndexOutOfBoundsException.
    model.albumCoverCache.fetchAndSave(folder, urls[0], 0)
}
