package com.belvavan.backyapp.ui

import android.os.SystemClock
import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.DiscoveredServer

internal fun GalleryViewModel.resolveConnectionUiPhaseArgs(
    serverState: Triple<DiscoveredServer?, SyncState, Boolean>,
    flags: Triple<Boolean, Boolean, Boolean>,
    newestPingSuccessTs: Long,
): ConnectionUiPhase {
    val (server, syncState, remoteSearching) = serverState
    // Positional unpacking: swapping two Booleans still compiles but silently changes the resolved
    // phase.
    val (lanSearching, hasLan, remotePaired) = flags
    return resolveConnectionUiPhase(
        server,
        syncState,
        remoteSearching,
        lanSearching,
        hasLan,
        remotePaired,
        newestPingSuccessTs,
    )
}

/**
 * A desktop in use shows connected by its link kind (Syncing while a sync runs). Without one:
 * SearchingLan while LAN discovery may still find it (not marked unreachable, not on cellular);
 * SearchingRemote for a paired desktop while the relay waits for it or a probe answered in the
 * last 10 s; otherwise Offline.
 */
internal fun resolveConnectionUiPhase(
    server: DiscoveredServer?,
    syncState: SyncState,
    remoteSearching: Boolean,
    lanSearching: Boolean,
    hasLan: Boolean,
    remotePaired: Boolean,
    newestPingSuccessTs: Long,
): ConnectionUiPhase = when {
    server != null && syncState is SyncState.Syncing -> ConnectionUiPhase.Syncing
    server != null -> when (server.linkKind) {
        DesktopLinkKind.UdpLan -> ConnectionUiPhase.ConnectedLan
        DesktopLinkKind.WebRtcP2p -> ConnectionUiPhase.ConnectedP2p
        DesktopLinkKind.WebSocketRelay -> ConnectionUiPhase.ConnectedRemote
    }
    lanSearching && hasLan -> ConnectionUiPhase.SearchingLan
    remotePaired && (remoteSearching ||
        (newestPingSuccessTs > 0L && SystemClock.elapsedRealtime() - newestPingSuccessTs < 10_000L)) ->
        ConnectionUiPhase.SearchingRemote
    else -> ConnectionUiPhase.Offline
}
