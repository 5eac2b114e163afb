package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderQueueEntity

/**
 * Semantic-folder rename: enqueues a rename op for the folder with the new title.
 */
internal class GalleryViewModelQueueMemorySemanticFolderRename(
    private val model: GalleryViewModel,
    private val folderId: String,
    private val newTitle: String,
) {
    suspend fun execute() {
        // This only queues the rename. The title in memory_folders is left unchanged here, unlike
        // GalleryViewModelRenameMemorySemanticFolderLocally.
        model.memoryFolderQueueDao.insert(
            MemoryFolderQueueEntity(
                op = 3,
                folderId = folderId,
                title = newTitle,
                createdAt = System.currentTimeMillis(),
            ),
        )
    }
}
