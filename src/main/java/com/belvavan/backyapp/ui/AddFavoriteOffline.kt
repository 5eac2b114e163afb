package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.Favorite
import com.belvavan.backyapp.data.FavoriteSyncQueueEntity

/**
 * Leaves exactly one queued action for this folder and filename, then stores the favorite locally
 * so it appears before any sync.
 */
internal suspend fun GalleryViewModel.addFavoriteOffline(folder: String, filename: String) {
    // Drop any pending queued action for the same pair before queueing the add
    favoriteSyncQueueDao.deleteFor(folder, filename)
    favoriteSyncQueueDao.insert(
        FavoriteSyncQueueEntity(
            folder = folder,
            filename = filename,
            createdAt = System.currentTimeMillis(),
            op = 0
        )
    )
    // Insert in local DB right away
    favoriteDao.insert(
        Favorite(
            folder = folder,
            filename = filename,
            addedAt = System.currentTimeMillis() / 1000
        )
    )
}
