package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.DeviceDroppedException
import com.belvavan.backyapp.data.FolderAlias

/**
 * Live alias rename.
 *
 * The new display name is stored as a [FolderAlias] row and applied to the
 * in-memory server folders right away; when a desktop URL is known the
 * rename is also pushed to the desktop.
 */
internal class GalleryViewModelRenameMemoryAlbum(
    private val desktopUrl: String?,
    private val folder: String,
    private val displayName: String,
    private val model: GalleryViewModel,
) {
    suspend fun execute() {
        // Optimistic local upsert so the new label shows immediately.
        // local_only mirrors whether we'll also push to the desktop.
        val nowMs = System.currentTimeMillis()
        // pendingSync starts true only when there is no URL to push to.
        val nextAlias = FolderAlias(
            folder = folder,
            displayName = displayName,
            pendingSync = (desktopUrl == null),
            updatedAt = nowMs,
        )
        model.folderAliasDao.upsert(nextAlias)
        // Sync the in-memory folders snapshot so Player↔Memory swipes
        // see the new name without waiting for the next reload().
        model._serverFolders.value = model._serverFolders.value.map { f ->
            if (f.name == folder) f.copy(displayName = displayName) else f
        }
        model.saveCachedServerFolders(model._serverFolders.value)
        // Best-effort desktop push.  When there is no URL, we stay local.
        if (desktopUrl == null) return
        // The alias row and the in-memory list are already updated at this point, so the new name
        // stays visible whatever this call returns.
        val result = model.backupRepository.setFolderDisplayName(desktopUrl, folder, displayName)
        if (result.isFailure) {
            val ex = result.exceptionOrNull()
            // A dropped device clears everything and skips re-marking the alias local.
            if (ex is DeviceDroppedException) {
                model.clearAllForDeviceDropped()
                return
            }
            // Keep the local override visible as a local-only alias.
            model.folderAliasDao.upsert(nextAlias.copy(pendingSync = true))
            return
        }
        // Server success: clear local_only and refresh the server folders.
        model.folderAliasDao.upsert(nextAlias.copy(pendingSync = false))
        model.refreshServerFolders(desktopUrl)
    }
}
