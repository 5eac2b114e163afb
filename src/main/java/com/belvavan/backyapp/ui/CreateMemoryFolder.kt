/*
 * Creates a local memory folder on the IO dispatcher, then, given a desktop URL, syncs queued
 * folder ops and may refresh folders from the server.
 */
package com.belvavan.backyapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GalleryViewModel.createMemoryFolder(parentId: String?, desktopUrl: String?, title: String) {
    val trimmed = parentId?.trim()
    // Blank or whitespace-only ids such as "  " become null, so no parent is passed.
    val parentFolder = if (trimmed.isNullOrEmpty()) null else trimmed
    val folderId = withContext(Dispatchers.IO) {
        createLocalMemoryFolder(
            title = title,
            parentId = parentFolder,
        )
    }
    // An empty id means no folder was created, so nothing is synced.
    if (folderId.isEmpty()) return
    val url = desktopUrl ?: return
    if (syncPendingMemoryFolderOps(url)) return
    val remaining = withContext(Dispatchers.IO) {
        memoryFolderQueueDao.count()
    }
    // The server refresh runs only when the queue is empty, and the "default" folder name is left
    // out.
    if (remaining == 0) {
        val serverNames = _serverFolders.value
            .filter { f -> f.name != "default" }
            .mapTo(mutableSetOf()) { f -> f.name }
        syncMemoryFoldersFromServer(url, serverNames)
    }
}
