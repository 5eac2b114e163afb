/*
 * Checks a proposed parent for a memory folder and returns null if the folder id is unknown. It
 * rejects a move that keeps the same parent, makes the folder its own parent, or puts it under one
 * of its own descendants. Otherwise it approves the move.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderEntity

/** Triple: (isValidMove, normalizedParentId, targetFolder) or null if not found. */
internal suspend fun GalleryViewModel.planMemoryFolderMove(
    normalizedParentId: String?,
    folderId: String
): Triple<Boolean, String?, MemoryFolderEntity>? {
    val folders = memoryFolderDao.getAllFoldersSync()
    val target = folders.find { it.id == folderId } ?: return null
    if (target.parentId == normalizedParentId) {
        return Triple(false, normalizedParentId, target)
    }
    if (normalizedParentId == folderId) {
        return Triple(false, normalizedParentId, target)
    }
    val childrenByParent = folders.groupBy { it.parentId }
    val descendants = mutableSetOf<String>()
    fun collect(parentId: String) {
        val children = childrenByParent[parentId].orEmpty()
        for (child in children) {
            // add returns false for an id already seen, so a cycle already in the stored data
            // cannot recurse forever.
            if (descendants.add(child.id)) collect(child.id)
        }
    }
    collect(folderId)
    // A null parent means the root, which is never a descendant.
    if (normalizedParentId != null && normalizedParentId in descendants) {
        return Triple(false, normalizedParentId, target)
    }
    return Triple(true, normalizedParentId, target)
}
