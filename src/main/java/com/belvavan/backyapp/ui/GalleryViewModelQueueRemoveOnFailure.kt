package com.belvavan.backyapp.ui

/**
 * Clears the queued rows, the cached thumbnail and the local favorite for
 * `(folder, filename)`. Returns true unless the queue only held a pending
 * add (op 0) and no remove (op 1); in that case a failed server remove
 * needs no queued retry.
 */
internal suspend fun GalleryViewModel.queueRemoveOnFailure(folder: String, filename: String): Boolean {
    val existing = favoriteSyncQueueDao.getFor(folder, filename)
    // With no queued rows, any() is false, so this returns true and a failed remove still gets
    // queued.
    val wasOnQueueAsAdd = existing.any { it.op == 0 } &&
        existing.none { it.op == 1 }

    // Wipe any prior queued rows for this photo.
    favoriteSyncQueueDao.deleteFor(folder, filename)
    favoriteThumbnailCache.remove(folder, filename)
    // Remove from the local Room mirror right away.
    favoriteDao.delete(folder, filename)
    // Local state is already gone here, whatever the server answers.
    return !wasOnQueueAsAdd
}
