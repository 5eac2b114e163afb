/*
 * Builds one memory folder tile for a grid index. It gathers the tile's preview images, an album
 * subtitle, an offline cache overlay, a sub-folder count and size and media labels from lookup
 * maps keyed by folder id. The class only reads its lists and maps. Its two callbacks are its only
 * outputs: one opens the folder and the other writes the folder into the shared sheet state.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.ui.MemorySemanticFolder

internal class MemoryFolderItemContent(
    private val items: List<MemorySemanticFolder>,
    private val memoryFolders: List<MemorySemanticFolder>,
    private val folderCoverUris: Map<String, String>,
    private val folderPreviewUris: Map<String, List<String>>,
    private val offlineCacheEnabled: Boolean,
    private val albumIdsByMemoryFolderId: Map<String, Set<String>>,
    private val albumsById: Map<String, Album>,
    private val offlineCacheThumbCountsByFolder: Map<String, Int>,
    private val offlineCachePlayableVideoCountsByFolder: Map<String, Int>,
    private val subAlbumsCountByFolderId: Map<String, Int>,
    private val aggregateStatsByFolderId: Map<String, Triple<Int, Int, Long>>,
    private val openMemoryFolder: (MemorySemanticFolder) -> Unit,
    private val memoryFolderSheetTarget: MutableState<MemorySemanticFolder?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val previewUrisList = memoryFolderTileCoverUris(
            item,
            memoryFolders,
            folderCoverUris,
            folderPreviewUris
        )
        // A subtitle appears only when the folder has exactly one album and that album's trimmed
        // name is non-empty and differs from the title, ignoring case; for example, the name "
        // Summer " with the title "summer" gives no subtitle.
        val singleAlbumId = item.albumIds.singleOrNull()
        val subtitle = singleAlbumId?.let { albumsById[it]?.name }?.trim()
            .takeUnless { it.isNullOrEmpty() || it.equals(item.title.trim(), ignoreCase = true) }
        // Ids missing from the maps fall back to no overlay albums, zero sub-folders and no
        // labels; a size label needs more than zero bytes.
        MemoryFolderTile(
            title = item.title,
            subtitle = subtitle,
            previewUris = previewUrisList,
            offlineCacheOverlay = offlineCacheOverlayForAlbumIds(
                offlineCacheEnabled = offlineCacheEnabled,
                folderAlbumIds = albumIdsByMemoryFolderId[item.id].orEmpty(),
                albumsById = albumsById,
                thumbCounts = offlineCacheThumbCountsByFolder,
                playableVideoCounts = offlineCachePlayableVideoCountsByFolder
            ),
            subFolderCount = subAlbumsCountByFolderId[item.id] ?: 0,
            totalSizeLabel = aggregateStatsByFolderId[item.id]
                ?.let { (_, _, bytes) -> bytes.takeIf { b -> b > 0L }?.let { formatDiskSize(it) } },
            statsLabel = aggregateStatsByFolderId[item.id]?.let { (photos, videos, _) ->
                buildList {
                    // Triple(3, 0, 512) gives "3 photos", and zero photos with zero videos gives
                    // no label at all.
                    if (photos > 0) add("$photos photos")
                    if (videos > 0) add("$videos videos")
                }.takeIf { it.isNotEmpty() }?.joinToString(", ")
            },
            onClick = { openMemoryFolder(item) },
            onMoreClick = { memoryFolderSheetTarget.value = item }
        )
    }
}
