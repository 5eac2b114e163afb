package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.DesktopHealthResult
import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.remote.BackyTunnelConstants
import com.belvavan.backyapp.remote.DesktopSignalingIdStore

/**
 * When LAN discovery has not found the desktop, show it as reachable through the
 * signaling link; a desktop already found on the LAN drops the remote tunnel instead.
 */
private fun GalleryViewModel.applyRemoteDesktopFallback(health: DesktopHealthResult) {
    val current = _discoveredDesktop.value
    when {
        current != null && current.linkKind == DesktopLinkKind.UdpLan -> detachRemoteTunnel() // LAN already found
        // An existing non-LAN entry keeps its fields; only the link kind follows the signaling
        // session.
        current != null -> _discoveredDesktop.value = current.copy(linkKind = signalingSession.currentLinkKind())
        else -> {
            saveHasConnectedOnce()
            // A blank id from the health check falls back to the stored signaling id.
            val signalingId =
                health.signalingDeviceId?.takeIf { it.isNotBlank() } ?: DesktopSignalingIdStore.get(context)
            _discoveredDesktop.value =
                DiscoveredServer(
                    "Backy Desktop (remote)",
                    BackyTunnelConstants.TUNNEL_HOST,
                    BackyTunnelConstants.TUNNEL_PORT,
                    signalingSession.currentLinkKind(),
                    signalingId,
                )
        }
    }
}

/** Publishes the desktop reached through the relay from its GET /health answer (the remote fallback loop). */
internal fun GalleryViewModel.applyRemoteDesktopHealth(status: DesktopHealthResult) {
    applyRemoteDesktopFallback(status)
}
