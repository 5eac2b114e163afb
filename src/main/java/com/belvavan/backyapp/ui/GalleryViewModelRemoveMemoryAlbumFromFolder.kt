package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.DeviceDroppedException
import com.belvavan.backyapp.data.MemoryFolderQueueEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remove an album (folder column) from a Memory space.  Two paths keyed on
 * desktop availability:
 *
 *  - **Online**: calls [BackupRepository.removeMemoryAlbumFromFolder] and
 *    applies the returned snapshot via [applyMemoryFolderSnapshot].
 *
 *  - **Offline**: optimistic-local delete + queued remove-album op.
 */
internal class GalleryViewModelRemoveMemoryAlbumFromFolder(
    private val desktopUrl: String?,
    private val model: GalleryViewModel,
    private val folderId: String,
    private val albumName: String,
) {
    suspend fun execute() {
        // A null desktop URL is the only offline signal. The local delete and the queue entry run
        // on the IO dispatcher, and no server call is made.
        if (desktopUrl == null) {
            // Offline / local-only: optimistic delete + enqueue.
            withContext(Dispatchers.IO) {
                model.memoryFolderDao.deleteFolderAlbumLink(folderId, albumName)
                model.memoryFolderQueueDao.insert(
                    MemoryFolderQueueEntity(
                        op = 2,
                        folderId = folderId,
                        albumName = albumName,
                        createdAt = System.currentTimeMillis(),
                    ),
                )
            }
            return
        }
        // Online: server round-trip.
        val result = model.backupRepository.removeMemoryAlbumFromFolder(desktopUrl, folderId, albumName)
        result.onSuccess { snapshot ->
            // Apply the server snapshot, keeping the names of all non-default server folders.
            val folderNames = model._serverFolders.value
                .filter { it.name != "default" }
                .map { it.name }
                .toSet()
            // The "default" folder is left out of the names passed along with the snapshot. The
            // list is read when the request succeeds, not before it is sent.
            model.applyMemoryFolderSnapshot(snapshot, folderNames)
        }.onFailure { e ->
            if (e is DeviceDroppedException) {
                model.clearAllForDeviceDropped()
            }
        }
    }
}
