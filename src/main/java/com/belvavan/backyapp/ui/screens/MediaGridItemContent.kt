/*
 * Renders one lazy media grid cell. It looks up the entry for the cell index, works out per-item
 * flags and passes them with callbacks to MediaGridItem. The long-press and highlighted-index
 * states are MutableStates shared with the caller: a long press writes into one, and each
 * recomposition reads the other.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.SyncState

internal class MediaGridItemContent(
    private val gridEntries: List<Pair<Int, GalleryItem>>,
    private val isOffline: Boolean,
    private val isBackedUp: (GalleryItem) -> Boolean,
    private val syncState: SyncState,
    private val driveStatus: DriveStatus,
    private val onFetchDriveThumbnail: (String, String, (ByteArray?) -> Unit) -> Unit,
    private val onMediaItemClick: (Int) -> Unit,
    private val albumId: String?,
    private val batchBackupCurrentItemId: Long?,
    private val batchBackupJustCompletedId: Long?,
    private val resolveRemoteDisplayUrl: (GalleryItem.Remote, String) -> String,
    private val longPressedItemState: MutableState<GalleryItem?>,
    private val highlightedGridItemIndexState: MutableState<Int?>,
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Each entry pairs a pager index with its item. Clicks and the flash highlight use the
        // pager index, not the grid index.
        val (pagerIndex, item) = gridEntries[index]
        val backed = isBackedUp(item)
        // Remembered so the click lambda keeps its identity across recompositions until the
        // callback or pager index changes.
        val pagerCallback = remember(onMediaItemClick, pagerIndex) {
            { onMediaItemClick(pagerIndex) }
        }
        // Long press is only offered inside an album
        val onLongPress: (() -> Unit)? = if (albumId != null) {
            // The lambda writes this item into the shared long-press state, where the caller can
            // pick it up.
            remember(item) {
                { longPressedItemState.value = item }
            }
        } else {
            null
        }
        val itemId = item.id
        // A null id means no batch backup item is running or none has just finished, so no cell
        // gets that mark.
        val isBackingUp = batchBackupCurrentItemId != null && itemId == batchBackupCurrentItemId
        val isCompleted = batchBackupJustCompletedId != null && itemId == batchBackupJustCompletedId
        val highlightedIndexValue = highlightedGridItemIndexState.value
        // For example, a highlighted value of 3 flashes only the cell whose pager index is 3, and
        // null flashes none.
        val isFlashing = highlightedIndexValue != null && highlightedIndexValue == pagerIndex
        MediaGridItem(
            item,
            isOffline,
            backed,
            syncState is SyncState.Syncing,
            driveStatus,
            onFetchDriveThumbnail,
            pagerCallback,
            onLongPress,
            isBackingUp,
            isCompleted,
            isFlashing,
            resolveRemoteDisplayUrl
        )
    }
}
