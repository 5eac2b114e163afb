package com.belvavan.backyapp.ui

/**
 * Passes folder and filename to addFavoriteOffline unchanged.
 */
private suspend fun GalleryViewModel.addFavoriteOfflineTask(folder: String, filename: String) {
    addFavoriteOffline(folder, filename)
}
