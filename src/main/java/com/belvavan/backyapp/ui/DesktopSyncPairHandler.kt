/*
 * Handles each desktop and media-list pair. With no desktop, a Syncing state falls back to Idle.
 * Otherwise a coroutine marks sync Ready when backed-up records exist, or calls runSync on the
 * desktop URL when items exist and sync is neither Syncing nor Ready.
 */
package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope

import com.belvavan.backyapp.data.MediaItem
import com.belvavan.backyapp.discovery.DiscoveredServer

import kotlinx.coroutines.launch

/** Triggers reconciliation when paired desktop is present and the gallery actually has data. */
class DesktopSyncPairHandler(
    private val model: GalleryViewModel,
) : suspend (Pair<DiscoveredServer?, List<MediaItem>>) -> Unit {
    override suspend operator fun invoke(pair: Pair<DiscoveredServer?, List<MediaItem>>) {
        val (desktop, items) = pair
        if (desktop == null) {
            if (model._syncState.value is SyncState.Syncing) {
                model._syncState.value = SyncState.Idle
            }
            return
        }
        // The launch detaches the check, so invoke returns before the backed-up count is read.
        model.viewModelScope.launch {
            val backedUpCount = model.backedUpRepository.count()
            if (backedUpCount > 0) {
                model._syncState.value = SyncState.Ready
            } else if (items.isNotEmpty() && model._syncState.value !is SyncState.Syncing &&
                model._syncState.value != SyncState.Ready
            ) {
                model.runSync(desktop.url())
            }
        }
    }
}
