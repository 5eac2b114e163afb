package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

/**
 * Only the server's URL is passed on to the internal refresh.
 */
suspend fun GalleryViewModel.refreshDiskSpaceFor(merged: DiscoveredServer) {
    refreshDiskSpaceInternal(merged.url())
}
