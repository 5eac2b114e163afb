package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.BackupRepository
import com.belvavan.backyapp.data.GalleryItem

/** Pure: builds folder name -> cover URI from cached URIs or items by folder. */
internal class FolderCoverUrisBuilder(
    private val model: GalleryViewModel,
    ) {
    // [trigger] is not read; it only forces recomputation.
    suspend operator fun invoke(
        itemsByFolder: Map<String, List<GalleryItem>>,
        serverFoldersList: List<BackupRepository.ServerFolder>,
        trigger: Int,
    ): Map<String, String> {
        // "default" is excluded, so it never gets a cover entry.
        val folderNames = serverFoldersList.map { it.name }.filter { it != "default" }
        // Prefer the cached URI at index 0, then index 1; otherwise fall back to the folder's items.
        return folderNames.mapNotNull { name ->
            val firstUri = model.albumCoverCache.getCachedUri(name, 0)
            val secondUri = model.albumCoverCache.getCachedUri(name, 1)
            when {
                firstUri != null -> name to firstUri
                secondUri != null -> name to secondUri
                else -> {
                    val rawItems = itemsByFolder[name] ?: emptyList()
                    // The first non-video item is preferred, then any first item. A video Local
                    // item or a Remote item with a blank desktop URL yields no cover.
                    val fallback = (rawItems.firstOrNull { !it.isVideo } ?: rawItems.firstOrNull())?.let {
                        when (it) {
                            is GalleryItem.Local -> if (!it.isVideo) it.item.uri.toString() else null
                            is GalleryItem.Remote -> if (it.desktopUrl.isNotBlank()) it.thumbnailUrl else null
                        }
                    }
                    // Folders with no usable URI are dropped from the map instead of mapping to
                    // null.
                    if (fallback != null) name to fallback else null
                }
            }
        }.toMap()
    }
}
