package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.DesktopHealthResult
import com.belvavan.backyapp.discovery.DesktopLinkKind

internal fun GalleryViewModel.mergeHealthIntoDiscovery(health: DesktopHealthResult) {
    val d = _discoveredDesktop.value
    // Only UdpLan discoveries take health data; other kinds and null stay unchanged.
    if (d != null && d.linkKind == DesktopLinkKind.UdpLan) {
        _discoveredDesktop.value = mergeDiscoveredWithHealth(d, health)
    }
}
