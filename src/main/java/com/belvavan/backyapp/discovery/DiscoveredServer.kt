/*
 * Describes one reachable Desktop endpoint and picks its HTTP base URL from its link kind,
 * defaulting to LAN.
 */
package com.belvavan.backyapp.discovery

import com.belvavan.backyapp.remote.BackyTunnelConstants

data class DiscoveredServer(
    val name: String,
    val host: String,
    val port: Int,
    val linkKind: DesktopLinkKind = DesktopLinkKind.UdpLan,
    val signalingDeviceId: String? = null,
) {
    /** Base URL for Desktop HTTP API requests. */
    fun url(): String =
        when (linkKind) {
            // Only the port is passed, so host does not reach the URL built here.
            DesktopLinkKind.UdpLan -> BackyTunnelConstants.lanDesktopBaseUrl(port)
            DesktopLinkKind.WebRtcP2p, DesktopLinkKind.WebSocketRelay ->
                BackyTunnelConstants.BASE_URL
        }

    /**
     * Manual entries trim the typed IP and always use LAN with port 8765.
     */
    companion object {
        /** LAN-only manual entry by IP. */
        fun manual(ip: String) = DiscoveredServer(
            name = "Backy Desktop (manual)",
            host = ip.trim(),
            port = 8765,
            linkKind = DesktopLinkKind.UdpLan,
        )
    }
}
