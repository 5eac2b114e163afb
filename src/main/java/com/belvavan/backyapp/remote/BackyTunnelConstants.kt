package com.belvavan.backyapp.remote

object BackyTunnelConstants {

    /** Host resolved by [BackyLanDns] to the desktop LAN IP. */
    const val LAN_DESKTOP_HOST = "backy.lan"

    /**
     * Calls to this host are answered by relayInterceptor in BackyHttp; BASE_URL repeats this host
     * and port, so change them together.
     */
    const val TUNNEL_HOST = "backy.tunnel"
    const val TUNNEL_PORT = 8765

    /** Base URL for the HTTP API over the WebRTC tunnel. */
    const val BASE_URL = "http://backy.tunnel:8765"

    /** REST base for LAN mode. */
    fun lanDesktopBaseUrl(port: Int): String =
        "http://${LAN_DESKTOP_HOST}:${port}"

    /** Website download URL */
    const val WEBSITE_DOWNLOAD_URL = "https://www.example-site.example/downloads/Backy-Desktop-Setup.exe"

    /** Website homepage */
    const val WEBSITE_URL = "https://www.example-site.example/"

    const val SIGNALING_HOST = "signaling.example"
    const val SIGNALING_HTTP_BASE = "https://$SIGNALING_HOST"

    /** Privacy policy page on the signaling host. */
    fun privacyPolicyUrl(): String = "$SIGNALING_HTTP_BASE/privacy"

    /** WebSocket URL of the signaling server; the system property backy.signalingWsUrl replaces it. */
    fun signalingWebSocketUrlString(): String = System.getProperty("backy.signalingWsUrl") ?: "wss://$SIGNALING_HOST/"

    /** Base of the signaling host's HTTPS probes; the system property backy.signalingHttpUrl replaces it. */
    fun signalingProbeBaseUrl(): String = System.getProperty("backy.signalingHttpUrl") ?: "https://signaling-host.example"

    /** Property alias used by call sites. */
    val SIGNALING_WS_URL: String get() = signalingWebSocketUrlString()

    /** HTTPS endpoint returning the ICE server list. */
    const val ICE_SERVERS_HTTPS: String = "$SIGNALING_HTTP_BASE/ice-servers"

    /** Label of the WebRTC data channel. */
    const val DATA_CHANNEL_LABEL: String = "file-transfer"
}
