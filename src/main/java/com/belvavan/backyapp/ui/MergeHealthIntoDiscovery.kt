/*
 * Folds a desktop health result into the current discovered desktop.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.DesktopHealthResult
import com.belvavan.backyapp.discovery.DesktopLinkKind

internal fun GalleryViewModel.mergeHealthIntoDiscovery(health: DesktopHealthResult) {
    val desktop = _discoveredDesktop.value
    // A null desktop, or one not found over UDP LAN, stays unchanged and the health result is
    // dropped.
    if (desktop != null && desktop.linkKind == DesktopLinkKind.UdpLan) {
        _discoveredDesktop.value = mergeDiscoveredWithHealth(desktop, health)
    }
}
