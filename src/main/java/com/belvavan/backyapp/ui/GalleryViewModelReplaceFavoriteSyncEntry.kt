package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.FavoriteSyncQueueEntity

/**
 * Replace any queued entries for `(folder, filename)` with a single queued
 * remove, so it can be retried later.
 */
internal suspend fun GalleryViewModel.replaceFavoriteSyncEntry(folder: String, filename: String) {
    // Deleting first leaves exactly one row, so an earlier add cannot sit beside the new remove.
    favoriteSyncQueueDao.deleteFor(folder, filename)
    favoriteSyncQueueDao.insert(
        FavoriteSyncQueueEntity(
            // op 1 = remove
            op = 1,
            folder = folder,
            filename = filename,
            createdAt = System.currentTimeMillis(),
        )
    )
}
