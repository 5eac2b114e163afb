package com.belvavan.backyapp.ui

// Fetches the second thumbnail URL of a folder into the album cover cache for slot 1.
internal suspend fun fetchFolderCoverSlot1(model: GalleryViewModel, folder: String, urls: List<String>) {
    // urls needs two or more entries, or urls[1] throws IndexOutOfBoundsException.
    model.albumCoverCache.fetchAndSave(folder, urls[1], 1)
}
