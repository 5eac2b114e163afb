package com.belvavan.backyapp.ui

suspend fun GalleryViewModel.clearAllForDeviceDropped() {
    // Folder albums are cleared before folders, then both queues are emptied.
    memoryFolderDao.clearFolderAlbums()
    memoryFolderDao.clearFolders()
    memoryFolderQueueDao.deleteAll()
    favoriteSyncQueueDao.deleteAll()
}
