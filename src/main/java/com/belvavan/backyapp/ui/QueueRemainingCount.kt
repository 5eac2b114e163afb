/*
 * Returns the number of rows currently in the memory folder queue.
 */
package com.belvavan.backyapp.ui

suspend fun GalleryViewModel.queueRemainingCount(): Int =
    memoryFolderQueueDao.count()
