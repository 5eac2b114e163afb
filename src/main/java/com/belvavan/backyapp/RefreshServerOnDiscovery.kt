/*
 * Refreshes disk space, then the folder list, for the currently discovered server's URL.
 */
package com.belvavan.backyapp

import androidx.compose.runtime.State

import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.refreshDiskSpace
import com.belvavan.backyapp.ui.refreshServerFoldersOnConnect

/** When a server is discovered: refresh disk space and folders. */
internal suspend fun refreshServerOnDiscovery(
    discoveredServer: State<DiscoveredServer?>,
    viewModel: GalleryViewModel,
) {
    // If no server is discovered, or its url() is null, neither refresh runs.
    discoveredServer.value?.url()?.let { url ->
        viewModel.refreshDiskSpace(url)
        viewModel.refreshServerFoldersOnConnect(url)
    }
}
