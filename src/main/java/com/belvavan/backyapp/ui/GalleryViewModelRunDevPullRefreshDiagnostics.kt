/*
 * Builds a three-line dev connection log after a pull-to-refresh by sampling the discovered
 * desktop twice, with fixed waits between samples. After 3 seconds, a desktop already on UdpLan
 * ends the log early. Otherwise it waits another 6.5 seconds, then re-reads both the desktop and
 * the signaling session's link kind to report the outcome. Log lines are stored newest first and
 * published on the main dispatcher.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DesktopLinkKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Writes the dev connection log for a pull-to-refresh: LAN first, then the remote path.
 */
internal suspend fun GalleryViewModel.runDevPullRefreshDiagnosticsBody() {
    try {
        val lanSearchLine = "[Dev] ① Trying LAN (mDNS / same Wi-Fi)…"
        delay(3000)
        var desktop = _discoveredDesktop.value

        // A LAN hit skips the remote phase entirely, so the log never waits the extra 6.5 seconds.
        if (desktop != null && desktop.linkKind == DesktopLinkKind.UdpLan) {
            val loglines = listOf(
                "[Dev] ③ Skip WebRTC — direct HTTP. Done.",
                "[Dev] ② LAN OK · ${desktop.url()}",
                lanSearchLine
            )
            withContext(Dispatchers.Main.immediate) { _devConnectionLog.value = loglines }
            return
        }

        val remoteStartLine = if (desktop == null) {
            "[Dev] ② No LAN desktop · ③ Starting WebRTC + tunnel via Render…"
        } else {
            "[Dev] ② Already on remote (${desktop.linkKind}) · ${desktop.url()}"
        }

        // This second sample is taken 9.5 seconds after the function starts.
        delay(6500)
        desktop = _discoveredDesktop.value
        val kind = signalingSession.currentLinkKind()
        val remotePathLabel = when (kind) {
            DesktopLinkKind.UdpLan -> "LAN"
            DesktopLinkKind.WebRtcP2p -> "WebRTC P2P (data channel)"
            DesktopLinkKind.WebSocketRelay -> "Relay (WebSocket via Render)"
        }
        // The path label comes from the signaling session, while the URL comes from the discovered
        // desktop, so the two can describe different sources.
        val outcomeLine = if (desktop != null) {
            if (desktop.linkKind == DesktopLinkKind.UdpLan) {
                "[Dev] ④ LAN: ${desktop.url()}"
            } else {
                "[Dev] ④ Remote path: $remotePathLabel · ${desktop.url()}"
            }
        } else {
            "[Dev] ④ Staying offline — desktop not found (LAN or remote). Check PC + Render."
        }
        withContext(Dispatchers.Main.immediate) {
            _devConnectionLog.value = listOf(outcomeLine, remoteStartLine, lanSearchLine)
        }
    } catch (e: Exception) { }
}
