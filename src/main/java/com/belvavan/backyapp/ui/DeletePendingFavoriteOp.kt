/*
 * Deletes one queued favorite-sync row from the DAO, matched by its id alone.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.FavoriteSyncQueueEntity

internal suspend fun GalleryViewModel.deletePendingFavoriteOp(row: FavoriteSyncQueueEntity) {
    favoriteSyncQueueDao.deleteById(row.id)
}
