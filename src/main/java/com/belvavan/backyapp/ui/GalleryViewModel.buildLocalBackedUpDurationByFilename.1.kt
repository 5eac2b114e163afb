package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.GalleryItem

/** The key an item goes by in the backed-up sets: its MediaStore id. */
private fun backupKey(item: GalleryItem): Long = item.id

private val GalleryItem.filename: String
    get() = when (this) {
        is GalleryItem.Local -> filename
        is GalleryItem.Remote -> filename
    }

private val GalleryItem.durationSeconds: Double
    get() = when (this) {
        is GalleryItem.Local -> item.duration / 1000.0
        is GalleryItem.Remote -> durationMs / 1000.0
    }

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
