package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DesktopLinkKind

/** Drop a desktop that was not found on the LAN and mark the desktop unreachable. */
private suspend fun GalleryViewModel.clearNoLanDesktop() {
    val current = _discoveredDesktop.value
    // A desktop already found on the LAN is kept; only a missing or non-LAN entry is cleared.
    if (current == null || current.linkKind != DesktopLinkKind.UdpLan) {
        _discoveredDesktop.value = null
    }
    // Unreachable is set even when the LAN entry is kept.
    setDesktopUnreachable(true)
}
