/*
 * Applies an approved folder move to the local folder row, then records a move operation in the
 * folder queue and returns what the queue insert returns.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderEntity
import com.belvavan.backyapp.data.MemoryFolderQueueEntity

internal suspend fun GalleryViewModel.moveFolderAndEnqueue(
    target: MemoryFolderEntity,
    approvedParentId: String?,
    folderId: String
): Long {
    // updatedAt is in seconds, while the queue entry below stores milliseconds.
    val now = System.currentTimeMillis() / 1000
    // The folder row is written before the queue entry, and both carry the same approved parent.
    memoryFolderDao.upsertFolders(
        listOf(
            target.copy(
                parentId = approvedParentId,
                updatedAt = now
            )
        )
    )
    // Operation 5: move folder
    return memoryFolderQueueDao.insert(
        MemoryFolderQueueEntity(
            0L,
            5,
            folderId,
            approvedParentId,
            null,
            null,
            System.currentTimeMillis()
        )
    )
}
