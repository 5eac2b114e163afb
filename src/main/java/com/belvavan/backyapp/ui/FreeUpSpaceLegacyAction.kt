/*
 * Deletes backed-up media items one at a time through the content resolver on the IO dispatcher,
 * publishing progress to the view model, then clears both progress flows and reloads media.
 */
package com.belvavan.backyapp.ui

import android.util.Log
import com.belvavan.backyapp.data.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Legacy direct-delete path for the free-up-space flow.
 * Deletes items one-by-one and emits progress via [GalleryViewModel._freeUpSpaceProgress].
 */
private class FreeUpSpaceLegacyDeleteLoop(
    private val toDelete: List<MediaItem>,
    private val model: GalleryViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Once the scope is cancelled, the remaining items are skipped and not counted.
        toDelete.forEachIndexed { index, item ->
            if (scope.isActive) {
                try {
                    val deleted = model.contentResolver.delete(item.uri, null, null)
                    if (deleted == 0) {
                        Log.w("GalleryViewModel", "Delete returned 0 for ${item.uri} (may need createDeleteRequest on API 30+)")
                    }
                } catch (e: Exception) {
                    Log.w("GalleryViewModel", "Failed to delete ${item.uri}: ${e.message}")
                }
                // Progress advances even when a delete fails or removes nothing, e.g. the 3rd of
                // 10 items sets 3 to 10.
                model._freeUpSpaceProgress.value = (index + 1) to toDelete.size
            }
        }
    }
}

internal class FreeUpSpaceLegacyAction(private val viewModel: GalleryViewModel) {
    suspend operator fun invoke() {
        // An item counts as backed up if its id is in either the stored set or this session's set.
        val backedUp = viewModel._mediaItems.value.filter { it.id in (viewModel._backedUpIds.value + viewModel._backedUpThisSession.value) }
        // With nothing backed up, no state changes and media is not reloaded.
        if (backedUp.isEmpty()) return
        viewModel._freeUpSpaceInProgress.value = true
        viewModel._freeUpSpaceProgress.value = 0 to backedUp.size
        withContext(Dispatchers.IO) {
            FreeUpSpaceLegacyDeleteLoop(backedUp, viewModel)(this)
        }
        viewModel._freeUpSpaceInProgress.value = false
        viewModel._freeUpSpaceProgress.value = null
        viewModel.loadMedia()
    }
}
