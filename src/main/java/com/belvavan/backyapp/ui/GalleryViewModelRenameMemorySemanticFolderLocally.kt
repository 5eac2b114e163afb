/*
 * Writes a new title for one semantic folder straight to the local folder store, passing the
 * caller's nowSec; nothing is queued.
 */
package com.belvavan.backyapp.ui

/**
 * LOCAL rename.  Updates the title in `memory_folders`.
 */
internal class GalleryViewModelRenameMemorySemanticFolderLocally(
    private val model: GalleryViewModel,
    private val folderId: String,
    private val newTitle: String,
    private val nowSec: Long,
) {
    suspend fun execute() {
        model.memoryFolderDao.updateFolderTitle(folderId, newTitle, nowSec)
    }
}
