/*
 * Finds the parent of a folder's parent by scanning all folder rows, returning null if the folder,
 * its parent link or the parent row is missing.
 */
package com.belvavan.backyapp.ui

internal suspend fun GalleryViewModel.findGrandparentFolderId(movingFolderId: String): String? {
    val all = memoryFolderDao.getAllFoldersSync()
    val movingEntity = all.firstOrNull { it.id == movingFolderId } ?: return null
    val intermediateId = movingEntity.parentId ?: return null
    val intermediate = all.firstOrNull { it.id == intermediateId } ?: return null
    return intermediate.parentId
}
