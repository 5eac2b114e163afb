/*
 * Builds one child-folder cell of a semantic folder grid from the folder at the given index. A
 * folder with exactly one album id is treated as an album: a tap opens that album directly, and a
 * blank title is derived from the id. A long press stores the folder in a caller-owned
 * MutableState instead of acting at once.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.ui.MemorySemanticFolder

internal class ChildFolderGridItemContent(
    private val semanticChildFolders: List<MemorySemanticFolder>,
    private val onOpenSemanticChildAlbum: (String) -> Unit,
    private val onOpenSemanticFolder: (String) -> Unit,
    private val folderPreviewUris: Map<String, List<String>>,
    private val folderCoverUris: Map<String, String>,
    private val longPressedChildFolder: MutableState<MemorySemanticFolder?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // index must lie within semanticChildFolders, or the lookup throws.
        val child = semanticChildFolders[index]
        // Null both for no ids and for several, so only exactly one id makes the cell an album.
        val singleAlbumId = child.albumIds.singleOrNull()
        ChildFolderGridItem(
            title =
                child.title.ifBlank {
                    // Example: id "a.b.summer_trip" gives "summer trip"; without a single id a
                    // blank title becomes empty.
                    singleAlbumId?.substringAfterLast('.')?.replace('_', ' ') ?: ""
                },
            photoCount = child.albumIds.size,
            isAlbum = singleAlbumId != null,
            // Albums without preview images fall back to their cover image.
            previewUris =
                child.albumIds
                    .flatMap { id ->
                        folderPreviewUris[id]?.takeIf { it.isNotEmpty() }
                            ?: folderCoverUris[id]?.let { listOf(it) }
                            ?: emptyList()
                    }.distinct()
                    .take(2),
            onClick = {
                                                                                                               if (singleAlbumId != null) {
                    onOpenSemanticChildAlbum(singleAlbumId)
                } else {
                    onOpenSemanticFolder(child.id)
                }
            },
            onLongPress = {
                                                                                                               longPressedChildFolder.value = child
            },
        )
    }
}
