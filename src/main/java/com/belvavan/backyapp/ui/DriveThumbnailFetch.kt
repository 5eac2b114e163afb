package com.belvavan.backyapp.ui

/** Loads a Drive thumbnail, caches it in [GalleryViewModel.driveThumbnailCache], and calls [onResult] with the bytes or null. */
internal class DriveThumbnailFetch(
    private val model: GalleryViewModel,
    private val filename: String,
    private val folder: String,
    private val onResult: (ByteArray?) -> Unit,
    private val cacheKey: String,
) {
    suspend operator fun invoke() {
        val bytes = model.driveRepository.getThumbnailBytes(filename, folder)
        // Only non-null bytes are cached, so a failed fetch leaves no entry, yet onResult still
        // receives null.
        if (bytes != null) model.driveThumbnailCache.put(cacheKey, bytes)
        onResult(bytes)
    }
}
