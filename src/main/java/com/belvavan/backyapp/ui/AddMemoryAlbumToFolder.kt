package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.DeviceDroppedException
import com.belvavan.backyapp.data.MemoryFolderAlbumEntity
import com.belvavan.backyapp.data.MemoryFolderQueueEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Without a desktop URL the move is applied locally and queued; otherwise it is sent to the backup server
 * and the returned snapshot is applied.
 */
internal suspend fun GalleryViewModel.addMemoryAlbumToFolder(
    desktopUrl: String?,
    folderId: String,
    albumName: String
) {
    if (desktopUrl == null) {
        // The DAO calls run on the IO dispatcher, keeping database work off the caller's thread.
        withContext(Dispatchers.IO) {
            val nowSeconds = System.currentTimeMillis() / 1000
            // Move album: one folder only. Remove it from all folders, then add it to the selected folder.
            memoryFolderDao.deleteAlbumFromAllFolders(albumName)
            memoryFolderDao.upsertFolderAlbums(
                listOf(MemoryFolderAlbumEntity(folderId = folderId, albumName = albumName, addedAt = nowSeconds))
            )
            memoryFolderQueueDao.insert(
                MemoryFolderQueueEntity(
                    op = 1,
                    folderId = folderId,
                    albumName = albumName,
                    createdAt = System.currentTimeMillis()
                )
            )
        }
        return
    }
    // On success the returned snapshot is applied with the current server folder names except
    // "default". On failure only DeviceDroppedException clears local state; other errors leave
    // everything unchanged.
    backupRepository.addMemoryAlbumToFolder(desktopUrl, folderId, albumName)
        .fold(
            onSuccess = { raw ->
                applyMemoryFolderSnapshot(raw, _serverFolders.value.filter { it.name != "default" }.map { it.name }.toSet())
            },
            onFailure = { e ->
                if (e is DeviceDroppedException) clearAllForDeviceDropped()
            }
        )
}
