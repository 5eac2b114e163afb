/*
 * Renders one inline memory photo cell. It casts items[index] to MemoryInlinePhoto, builds
 * remembered open and menu callbacks from that entry, and passes its GalleryItem, an empty string
 * and both callbacks to FeedGridItem.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem

class MemoryInlinePhotoItemContent(
    private val items: List<Any>,
    private val onOpenMemoryInlinePhoto: (Album, Int, String?) -> Unit,
    private val effectiveSelectedMemoryFolderId: String?,
    private val memoryAlbumMenuTarget: MutableState<Album?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val inline: MemoryInlinePhoto = items.get(index) as MemoryInlinePhoto
        val item: GalleryItem = inline.item
        // Rebuilt only when the callback, the entry or the selected folder id changes, so
        // recompositions keep the same action instance.
        val onOpen: () -> Unit = remember(onOpenMemoryInlinePhoto, inline, effectiveSelectedMemoryFolderId) { OpenMemoryInlinePhotoAction(onOpenMemoryInlinePhoto, inline, effectiveSelectedMemoryFolderId) }
        // Keyed on the entry alone; the shared memoryAlbumMenuTarget state goes to the action as
        // is.
        val onMenu: () -> Unit = remember(inline) { EntryAlbumMenuTargetAction(inline, memoryAlbumMenuTarget) }
        FeedGridItem(item, "", onOpen, onMenu)
    }
}
