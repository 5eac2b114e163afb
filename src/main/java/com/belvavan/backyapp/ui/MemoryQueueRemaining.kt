package com.belvavan.backyapp.ui

/** Number of entries remaining in the memory folder queue. */
suspend fun GalleryViewModel.memoryQueueRemaining(): Int = memoryFolderQueueDao.count()
