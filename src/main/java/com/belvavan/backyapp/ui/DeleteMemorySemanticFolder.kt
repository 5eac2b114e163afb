/*
 * Deletes a memory folder locally, moving its albums to its parent and reparenting its children,
 * then queues op 4 unless a create op was still pending.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderAlbumEntity
import com.belvavan.backyapp.data.MemoryFolderQueueEntity

suspend fun GalleryViewModel.deleteMemorySemanticFolder(folderId: String) {
    val allFolders = memoryFolderDao.getAllFoldersSync()
    // An unknown id returns with nothing changed.
    val folder = allFolders.firstOrNull { it.id == folderId } ?: return
    val parent = folder.parentId
    // In seconds, unlike createdAt below, which uses milliseconds.
    val now = System.currentTimeMillis() / 1000
    val albumNames = memoryFolderDao.getFolderAlbumsByFolderIds(listOf(folderId))
        .map { it.albumName }
        .distinct()
    // Albums move up only to a real folder parent; a null, blank or "album:" parent receives none.
    if (parent != null && parent.isNotBlank() && !parent.startsWith("album:")) {
        memoryFolderDao.upsertFolderAlbums(
            albumNames.map { name ->
                MemoryFolderAlbumEntity(folderId = parent, albumName = name, addedAt = now)
            },
        )
    }
    val children = allFolders.filter { it.parentId == folderId }
    // Children take the deleted folder's parent; for example, deleting B from A > B > C gives A >
    // C.
    children.forEach { child ->
        memoryFolderDao.upsertFolders(listOf(child.copy(parentId = parent, updatedAt = now)))
    }
    // A queued op 0 for this folder means nothing needs to be sent to the server
    val hasPendingCreate = memoryFolderQueueDao.getAllOrdered().any { entry ->
        entry.folderId == folderId && entry.op == 0
    }
    // The queue is read for hasPendingCreate before this delete, which would otherwise leave
    // nothing to find.
    memoryFolderQueueDao.deleteAllForFolderIds(listOf(folderId))
    memoryFolderDao.deleteFolderAlbumsByFolderIds(listOf(folderId))
    memoryFolderDao.deleteFoldersByIds(listOf(folderId))
    if (!hasPendingCreate) {
        memoryFolderQueueDao.insert(
            MemoryFolderQueueEntity(
                op = 4,
                folderId = folderId,
                createdAt = System.currentTimeMillis(),
            ),
        )
    }
}
