package com.belvavan.backyapp.ui

/**
 * Passes f and filename to addFavoriteOffline unchanged.
 */
private suspend fun GalleryViewModel.addFavoriteOfflineTask(f: String, filename: String) {
    addFavoriteOffline(f, filename)
}
