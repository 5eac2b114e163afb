/*
 * Draws one album folder tile in a lazy grid from the album found at the slot's index. The images
 * shown are its preview URIs if there are any, otherwise its single cover URI, otherwise none. The
 * per-folder counts of cached thumbnails and playable videos, taken as 0 when missing, feed the
 * offline-cache overlay. A tap hands the album to the click callback, and a long press stores it
 * in the shared menu-target state.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.ui.components.OfflineCacheOverlay

// Grid item content for an album folder tile: @Composable (LazyGridItemScope, Int) -> Unit
class MemoryAlbumFolderItemContent(
    private val items: List<Any?>,
    private val folderPreviewUris: Map<String, List<String>>,
    private val folderCoverUris: Map<String, String>,
    private val offlineCacheEnabled: Boolean,
    private val offlineCacheThumbCountsByFolder: Map<String, Int>,
    private val offlineCachePlayableVideoCountsByFolder: Map<String, Int>,
    private val onAlbumClick: Function1<Album, Unit>,
    private val memoryAlbumMenuTarget: MutableState<Album?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val album: Album = items[index] as Album
        // A missing entry and an empty list are treated the same, so both fall through to the
        // cover lookup.
        val folderUris: List<String>? = folderPreviewUris[album.id]
        // Fall back to the cover image when there are no preview images
        val displayUris: List<String> = if (folderUris != null && folderUris.isNotEmpty()) {
            folderUris
        } else {
            val coverUri: String? = folderCoverUris[album.id]
            if (coverUri != null) listOf(coverUri) else emptyList()
        }
        // An album with no entry in either count map is measured as having nothing cached.
        val offlineCached: OfflineCacheOverlay? = offlineCacheOverlayForAlbum(offlineCacheEnabled, offlineCacheThumbCountsByFolder[album.id] ?: 0, offlineCachePlayableVideoCountsByFolder[album.id] ?: 0, album.itemCount, album.videoCount)
        val onClick: () -> Unit = remember(onAlbumClick, album) { { onAlbumClick(album) } }
        // Keyed only on the album, so the state object captured here is reused until the album
        // changes.
        val onLongClick: () -> Unit = remember(album) { { memoryAlbumMenuTarget.value = album } }
        MemoryAlbumFolderTile(album, displayUris, offlineCached, onClick = onClick, onLongClick = onLongClick)
    }
}
