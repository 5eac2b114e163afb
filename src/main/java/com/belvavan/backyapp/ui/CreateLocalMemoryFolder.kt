/*
 * Creates a memory folder locally: it finds an unused random id, stores the folder after every
 * existing sort order, then adds a queue entry carrying the same id, parent and title. It returns
 * the new id, or an empty string when all 24 tries hit taken ids.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderEntity
import com.belvavan.backyapp.data.MemoryFolderIdGenerator
import com.belvavan.backyapp.data.MemoryFolderQueueEntity

internal suspend fun GalleryViewModel.createLocalMemoryFolder(
    title: String,
    parentId: String?,
): String {
    var folderId = ""
    // Try up to 24 random ids until one is not already taken.
    for (attempt in 0 until 24) {
        val generated = MemoryFolderIdGenerator.generate()
        if (memoryFolderDao.countByFolderId(generated) == 0) {
            folderId = generated
            break
        }
    }
    // Callers must treat an empty result as failure; nothing is written in that case.
    if (folderId.isEmpty()) return ""

    val maxOrder = memoryFolderDao.maxSortOrder()
    // updatedAt is in seconds, while the queue's createdAt below uses milliseconds.
    val now = System.currentTimeMillis() / 1000

    memoryFolderDao.upsertFolders(
        listOf(
            MemoryFolderEntity(
                id = folderId,
                title = title,
                parentId = parentId,
                createdBy = "mobile",
                sortOrder = maxOrder + 1,
                updatedAt = now,
            ),
        ),
    )

    memoryFolderQueueDao.insert(
        MemoryFolderQueueEntity(
            op = 0,
            folderId = folderId,
            parentId = parentId,
            title = title,
            createdAt = System.currentTimeMillis(),
        ),
    )

    return folderId
}
