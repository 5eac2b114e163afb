package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.ui.MemorySemanticFolder

/**
 * Up to two cover images for a memory folder tile: the previews (or else the cover) of its own
 * albums first, then those of its sub-folders, depth first. Each folder is visited once, so a
 * parent loop cannot recurse forever.
 */
internal fun memoryFolderTileCoverUris(
    item: MemorySemanticFolder,
    memoryFolders: List<MemorySemanticFolder>,
    folderCoverUris: Map<String, String>,
    folderPreviewUris: Map<String, List<String>>,
): List<String> {
    val uris = LinkedHashSet<String>()
    val visited = mutableSetOf<String>()
    fun collect(folder: MemorySemanticFolder) {
        if (uris.size >= 2 || !visited.add(folder.id)) return
        for (albumId in folder.albumIds) {
            uris += folderPreviewUris[albumId].orEmpty().ifEmpty { listOfNotNull(folderCoverUris[albumId]) }
            if (uris.size >= 2) return
        }
        memoryFolders.filter { it.parentId == folder.id }.forEach { collect(it) }
    }
    collect(item)
    return uris.take(2)
}
