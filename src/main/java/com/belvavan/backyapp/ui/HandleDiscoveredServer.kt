package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

/**
 * A null server means none is discovered; only a non-null one clears the unreachable flag.
 */
internal suspend fun GalleryViewModel.handleDiscoveredServer(server: DiscoveredServer?) {
    if (server != null) {
        // Desktop is on the network: clear any prior unreachable state.
        setDesktopUnreachable(false)
    }
    if (server == null) {
        // Desktop is no longer discovered: stop the refresh spinner so the
        // user isn't left waiting on it.
        if (_isRefreshingDisk.value) {
            _isRefreshingDisk.value = false
        }
    }
}
