package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MediaItem

/** The most items one free-up deletes. */
internal const val FREE_UP_BATCH_MAX_ITEMS = 2_000

/**
 * Pure: computes the total bytes for up to 2000 candidates whose ids are in either set,
 * taken oldest-first.
 */
internal class FreeUpSpaceBatchSizeCalculator(
    ) {
    suspend operator fun invoke(
        candidates: List<MediaItem>,
        placedIds: Set<Long>,
        deletedIds: Set<Long>,
    ): Long {
        // The union counts an id found in both sets only once.
        val confirmedSet = placedIds + deletedIds
        // Ascending dateAdded makes the 2000 cap keep the oldest items. No matches sum to 0.
        return candidates
            .filter { it.id in confirmedSet }
            .sortedBy { it.dateAdded }
            .take(FREE_UP_BATCH_MAX_ITEMS)
            .sumOf { it.sizeBytes }
    }
}
