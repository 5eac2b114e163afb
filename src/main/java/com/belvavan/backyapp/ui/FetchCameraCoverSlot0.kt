package com.belvavan.backyapp.ui

// Reads the first camera-roll thumbnail URL and caches it as the album cover for slot 0.
internal suspend fun fetchCameraCoverSlot0(model: GalleryViewModel, cameraUrls: List<String>) {
    // cameraUrls must be non-empty, or indexing throws IndexOutOfBoundsException.
    model.albumCoverCache.fetchAndSave("camera", cameraUrls[0], 0)
}
