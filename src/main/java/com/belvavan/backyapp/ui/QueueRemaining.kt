/*
 * Returns the row count of the memory-folder queue as an Int.
 */
package com.belvavan.backyapp.ui

internal suspend fun GalleryViewModel.queueRemaining(): Int = memoryFolderQueueDao.count()
