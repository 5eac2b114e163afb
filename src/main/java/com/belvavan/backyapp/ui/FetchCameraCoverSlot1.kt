package com.belvavan.backyapp.ui

// Reads the second camera-roll thumbnail URL and caches it as the album cover for slot 1.
internal suspend fun fetchCameraCoverSlot1(model: GalleryViewModel, cameraUrls: List<String>) {
    // cameraUrls needs at least two entries, or indexing throws IndexOutOfBoundsException.
    model.albumCoverCache.fetchAndSave("camera", cameraUrls[1], 1)
}
