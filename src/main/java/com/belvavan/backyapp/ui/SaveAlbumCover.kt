package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.GalleryItem

/**
 * Save a selected item as a custom album cover.
 * Fetches the item's thumbnail (or reads the local file) and saves it locally.
 *
 * @param coverSlot cover slot, 0 or 1
 * @return true on success
 */
internal suspend fun GalleryViewModel.saveAlbumCover(
    coverSlot: Int,
    item: GalleryItem,
    albumId: String,
): Boolean {
    // Only slots 0 and 1 exist; any other value throws.
    require(coverSlot in 0..1)
    return when (item) {
        is GalleryItem.Remote -> {
            // Fetch the thumbnail URL directly when it is an http URL, otherwise go through the drive
            val imageUrl = item.thumbnailUrl
            when {
                item.desktopUrl.isNotBlank() && imageUrl.startsWith("http") ->
                    albumCoverCache.fetchAndSave(albumId, imageUrl, coverSlot, byUser = true)
                else -> {
                    val bytes = driveRepository.getThumbnailBytes(item.filename, item.folder)
                    // Missing thumbnail bytes count as failure rather than an error.
                    if (bytes != null) albumCoverCache.saveFromBytes(albumId, bytes, coverSlot, byUser = true) else false
                }
            }
        }
        is GalleryItem.Local -> {
            // A null stream yields false; the whole file is read into memory.
            val bytes = context.contentResolver.openInputStream(item.item.uri)?.use { it.readBytes() }
            if (bytes != null) albumCoverCache.saveFromBytes(albumId, bytes, coverSlot, byUser = true) else false
        }
    }.also { ok ->
        if (ok) {
            // Only successful saves (marked user-set with their write) bump the trigger so folder
            // covers reload.
            _folderCoverRefreshTrigger.value++
        }
    }
}
