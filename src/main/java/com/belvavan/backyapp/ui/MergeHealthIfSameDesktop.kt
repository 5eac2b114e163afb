/*
 * Applies a health result to the shown desktop only when host, port and link kind all match,
 * returning whether it applied.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.DesktopHealthResult
import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.DiscoveredServer

suspend fun GalleryViewModel.mergeHealthIfSameDesktop(desktop: DiscoveredServer, health: DesktopHealthResult): Boolean {
    val current = _discoveredDesktop.value ?: return false
    val same = current.host == desktop.host &&
        current.port == desktop.port &&
        current.linkKind == desktop.linkKind
    if (!same) return false
    // UDP LAN entries keep their link kind; others take the signaling session's current kind.
    val patched = if (current.linkKind == DesktopLinkKind.UdpLan) {
        current
    } else {
        current.copy(linkKind = signalingSession.currentLinkKind())
    }
    _discoveredDesktop.value = mergeDiscoveredWithHealth(patched, health)
    // A merged non-UDP-LAN result clears the remote health failure streak.
    if (current.linkKind != DesktopLinkKind.UdpLan) {
        remoteHealthConsecutiveFailures.set(0)
    }
    return true
}
