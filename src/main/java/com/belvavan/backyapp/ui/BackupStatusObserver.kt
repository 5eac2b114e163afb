package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.discovery.DiscoveredServer
import kotlinx.coroutines.launch

/**
 * Fetches the backup status from the resolved server for a (desktop, total, backed-up) snapshot
 * when there is at least one item.
 */
internal fun GalleryViewModel.onBackupStatusForServer(
    status: Triple<DiscoveredServer?, Int, Int>,
) {
    val (server, total, backedUp) = status
    // With no server, or a server without a URL, there is nothing to query.
    val base = server?.url() ?: return
    // A zero or negative total means nothing to report, so no fetch is made.
    if (total <= 0) return
    viewModelScope.launch {
        backupRepository.fetchStatus(base, total, backedUp)
    }
}
