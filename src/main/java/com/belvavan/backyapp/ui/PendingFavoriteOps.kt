/*
 * Returns every queued favorite-sync row, in the order the DAO gives.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.FavoriteSyncQueueEntity

internal suspend fun GalleryViewModel.pendingFavoriteOps(): List<FavoriteSyncQueueEntity> = favoriteSyncQueueDao.getAllOrdered()
