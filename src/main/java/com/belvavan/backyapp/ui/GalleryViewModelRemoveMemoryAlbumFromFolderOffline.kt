package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderQueueEntity

private class GalleryViewModelRemoveMemoryAlbumFromFolderOffline(
    private val model: GalleryViewModel,
    private val folderId: String,
    private val albumName: String,
) {
    /**
     * Removes the folder–album link locally, then queues the same opType 2 removal that the
     * offline branch of GalleryViewModelRemoveMemoryAlbumFromFolder writes.
     */
    suspend fun execute() {
        model.memoryFolderDao.deleteFolderAlbumLink(folderId, albumName)
        model.memoryFolderQueueDao.insert(
            MemoryFolderQueueEntity(
                op = 2,
                folderId = folderId,
                albumName = albumName,
                createdAt = System.currentTimeMillis(),
            ),
        )
    }
}
