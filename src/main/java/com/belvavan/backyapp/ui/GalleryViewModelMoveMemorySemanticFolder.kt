/*
 * Moves a memory folder under a new parent and, when a desktop URL is given, pushes pending folder
 * operations to the server. It refreshes the folders from the server only once the local queue is
 * empty.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GalleryViewModel.runMoveMemorySemanticFolder(id: String, newParentId: String?, desktopUrl: String?) {
    // A blank or whitespace-only parent id is treated the same as a null parent.
    val target = newParentId?.trim()?.takeIf { it.isNotEmpty() }
    val plan = withContext(Dispatchers.IO) { planMemoryFolderMove(target, id) } ?: return
    val (_, adjustedParentId, folder) = plan
    // A plan whose first component is false stops here, before any local change.
    if (!plan.first) return
    withContext(Dispatchers.IO) { moveFolderAndEnqueue(folder, adjustedParentId, id) }
    val baseUrl = desktopUrl ?: return
    val mustDrainBefore = syncPendingMemoryFolderOps(baseUrl)
    if (mustDrainBefore) return
    val remaining = withContext(Dispatchers.IO) { queueRemaining() }
    if (remaining == 0) {
        // The "default" folder is left out of the names passed to the server sync.
        val localNames = _serverFolders.value.filter { it.name != "default" }.map { it.name }.toSet()
        syncMemoryFoldersFromServer(baseUrl, localNames)
    }
}
