package com.belvavan.backyapp.ui

/** Delete every queue row for `(folder, filename)`. */
internal suspend fun GalleryViewModel.deleteFavoriteSyncEntry(folder: String, filename: String) {
    // Clears rows of every op for this photo, not just one.
    favoriteSyncQueueDao.deleteFor(folder, filename)
}
