package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.FavoriteSyncQueueEntity

/**
 * Offline variant: removes the favorite locally. If the queue only held a
 * pending add, dropping the queued rows is enough; otherwise a remove is
 * queued to apply on reconnect.
 */
internal suspend fun GalleryViewModel.removeFavoriteLocally(folder: String, filename: String) {
    val existing = favoriteSyncQueueDao.getFor(folder, filename)
    // An empty queue is not add-only, so a remove is still queued.
    val wasOnQueueAsAdd = existing.any { it.op == 0 } &&
        existing.none { it.op == 1 }
    // The flag is read before this delete; swapping the two would always queue a remove.
    favoriteSyncQueueDao.deleteFor(folder, filename)
    favoriteThumbnailCache.remove(folder, filename)
    favoriteDao.delete(folder, filename)

    if (!wasOnQueueAsAdd) {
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
}
