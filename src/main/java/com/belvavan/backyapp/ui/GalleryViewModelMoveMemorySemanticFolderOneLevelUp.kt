/*
 * Moves a folder one level up by using its grandparent as the new parent, which may be null.
 */
package com.belvavan.backyapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GalleryViewModel.runMoveMemorySemanticFolderOneLevelUp(folderId: String, desktopUrl: String?) {
    val newParentId = withContext(Dispatchers.IO) { findGrandparentFolderId(folderId) }
    runMoveMemorySemanticFolder(folderId, newParentId, desktopUrl)
}
