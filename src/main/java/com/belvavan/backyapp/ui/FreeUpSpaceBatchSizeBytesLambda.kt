package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MediaItem

/**
 * Pure: computes the total bytes for up to 2000 candidates whose ids are in either set,
 * taken oldest-first.
 */
private class FreeUpSpaceBatchSizeBytesLambda(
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
            .take(2_000)
            .sumOf { it.sizeBytes }
    }
}
