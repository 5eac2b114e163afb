package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderQueueEntity

/**
 * If a queued op-0 row for the folder exists, its title is updated in place; otherwise a new
 * op-3 row carrying the new title is queued.
 */
internal suspend fun memoryFolderTitleUpdate(
    model: GalleryViewModel,
    newTitle: String,
    folderId: String,
) {
    val dao = model.memoryFolderQueueDao
    // The earliest op-0 row for this folder is reused, so a rename never adds a second queued row
    // alongside it.
    val existing = dao.getAllOrdered().firstOrNull {
        it.folderId == folderId && it.op == 0
    }
    if (existing == null) {
        dao.insert(
            MemoryFolderQueueEntity(
                op = 3,
                folderId = folderId,
                title = newTitle,
                createdAt = System.currentTimeMillis(),
            ),
        )
    } else {
        dao.updateRowTitle(existing.id, newTitle)
    }
}
