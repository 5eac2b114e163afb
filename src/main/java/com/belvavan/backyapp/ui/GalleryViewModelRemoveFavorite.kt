package com.belvavan.backyapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes a favorite. Offline or without a server URL only the local state
 * changes; otherwise the server is asked directly and, on failure, a remove
 * is queued for retry when needed.
 */
internal suspend fun GalleryViewModel.removeFavoriteBody(url: String?, folder: String, filename: String) {
    if (!isOnline() || url.isNullOrBlank()) {
        removeFavoriteLocally(folder, filename)
        return
    }
    // Must run before the request, because it reads the queue and then wipes it.
    val queueRemoveIfFailed = withContext(Dispatchers.IO) { queueRemoveOnFailure(folder, filename) }
    val result = backupRepository.removeFavorite(url, folder, filename)
    if (result.isSuccess) {
        withContext(Dispatchers.IO) { deleteFavoriteSyncEntry(folder, filename) }
    } else if (queueRemoveIfFailed) {
        withContext(Dispatchers.IO) { replaceFavoriteSyncEntry(folder, filename) }
    }
}
