package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.BackupRepository
import com.belvavan.backyapp.data.GalleryItem

/** Pure: builds folder name -> list of preview URIs from items by folder. */
internal class FolderPreviewUrisBuilder(
    private val model: GalleryViewModel,
) {
    // [trigger] is not read; it only forces recomputation.
    suspend operator fun invoke(
        itemsByFolder: Map<String, List<GalleryItem>>,
        serverFoldersList: List<BackupRepository.ServerFolder>,
        trigger: Int,
    ): Map<String, List<String>> {
        // "default" is skipped, matching the cover map.
        val folderNames = serverFoldersList.map { it.name }.filter { it != "default" }
        return folderNames.mapNotNull { name ->
            val items = itemsByFolder[name] ?: emptyList()
            // A folder missing from itemsByFolder resolves with an empty list. A null result drops
            // the folder from the map.
            model.resolveFolderPreviewUris(name, items)?.let { name to it }
        }.toMap()
    }
}
