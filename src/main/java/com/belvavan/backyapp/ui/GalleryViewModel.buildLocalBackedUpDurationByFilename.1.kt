package com.belvavan.backyapp.ui

/**
 * Duplicate filenames keep the last item's duration; NaN, zero or negative durations are skipped.
 */
suspend fun GalleryViewModel.buildLocalBackedUpDurationByFilename(): Map<String, Double> {
    val doneKeys = _backedUpThisSession.value
    return galleryItems.value
        .filter { item ->
        backupKey(item) in doneKeys && item.filename.isNotBlank() && !item.durationSeconds.isNaN() && item.durationSeconds > 0.0
    }
        .associate { item -> item.filename to item.durationSeconds }
}
