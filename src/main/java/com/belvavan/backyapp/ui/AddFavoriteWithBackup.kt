/*
 * Saves the favorite in the local database first, then calls the backup server. On success it
 * clears any sync-queue entry for that file. On failure it queues the favorite so it can be sent
 * later.
 */
package com.belvavan.backyapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GalleryViewModel.addFavoriteWithBackup(url: String, folder: String, filename: String) {
        withContext(Dispatchers.IO) {
            favoriteDao.insert(com.belvavan.backyapp.data.Favorite(folder, filename, System.currentTimeMillis() / 1000))
        }
        val result = backupRepository.addFavorite(url, folder, filename)
        if (result.isSuccess) {
            withContext(Dispatchers.IO) { favoriteSyncQueueDao.deleteFor(folder, filename) }
        } else {
            // Server call failed: queue the favorite for a later sync.
            withContext(Dispatchers.IO) {
                // Deleting first means a repeated failure replaces the queued entry instead of
                // adding a second one.
                favoriteSyncQueueDao.deleteFor(folder, filename)
                favoriteSyncQueueDao.insert(
                    com.belvavan.backyapp.data.FavoriteSyncQueueEntity(
                        0L, 0, folder, filename, System.currentTimeMillis()
                    )
                )
            }
        }
    }
