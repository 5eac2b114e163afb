package com.belvavan.backyapp.discovery

/**
 * How the app reaches Desktop's HTTP API.
 */
enum class DesktopLinkKind {
    /** Same Wi-Fi / LAN. */
    UdpLan,
    /** WebRTC peer-to-peer. */
    WebRtcP2p,
    /** WebSocket relay. */
    WebSocketRelay,
}
