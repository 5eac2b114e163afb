/*
 * Deletes a server folder's favorites on the desktop and in the thumbnail cache, then locally.
 */
package com.belvavan.backyapp.ui

suspend fun GalleryViewModel.deleteServerFolder(
    name: String,
    desktopUrl: String,
) {
    // Read before deleteByFolder clears these rows.
    val favorites = favoriteDao.getByFolder(name)
    favorites.forEach { fav ->
        backupRepository.removeFavorite(desktopUrl, fav.folder, fav.filename)
        favoriteThumbnailCache.remove(fav.folder, fav.filename)
    }
    favoriteDao.deleteByFolder(name)
    folderAliasDao.delete(name)
}
