/*
 * Refreshes disk space for a discovered server by passing its URL to the internal refresh.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

suspend fun GalleryViewModel.refreshDiskSpaceFor(server: DiscoveredServer) {
    refreshDiskSpaceInternal(server.url())
}
