package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.DeviceDroppedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renames a memory folder by id. The rename is applied locally first; without a desktop URL it
 * is queued, otherwise it is sent to the desktop and the returned snapshot is applied.
 */
internal suspend fun GalleryViewModel.renameMemoryFolder(desktopUrl: String?, folderId: String, newTitle: String) {
    // Seconds, not milliseconds, are passed to the local rename.
    val currentSec = System.currentTimeMillis() / 1000
    withContext(Dispatchers.IO) {
        // The local rename runs before any queueing or network call, so it applies even when the
        // desktop request later fails.
        GalleryViewModelRenameMemorySemanticFolderLocally(this@renameMemoryFolder, folderId, newTitle, currentSec).execute()
    }
    if (desktopUrl == null) {
        withContext(Dispatchers.IO) {
            memoryFolderTitleUpdate(this@renameMemoryFolder, newTitle, folderId)
        }
        return
    }
    val result = backupRepository.renameMemoryFolder(desktopUrl, folderId, newTitle)
    val renameErr = result.exceptionOrNull()
    if (renameErr == null) {
        val snap = result.getOrThrow()
        // Folder names equal to "default" are left out of the set passed with the snapshot.
        applyMemoryFolderSnapshot(
            snap,
            _serverFolders.value.filter { it.name != "default" }
                .map { it.name }.toSet(),
        )
    } else if (renameErr is DeviceDroppedException) {
        // The desktop no longer knows this device: drop all cached state.
        clearAllForDeviceDropped()
    }
    // A DeviceDroppedException skips the failure handling because all cached state was just
    // cleared.
    if (result.isFailure && renameErr !is DeviceDroppedException) {
        withContext(Dispatchers.IO) {
            GalleryViewModelQueueMemorySemanticFolderRename(this@renameMemoryFolder, folderId, newTitle).execute()
        }
    }
}
