package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

internal fun GalleryViewModel.resolveConnectionUiPhaseArgs(
    sCore: Triple<DiscoveredServer?, SyncState, Boolean>,
    flags: Triple<Boolean, Boolean, Boolean>,
    newestPingSuccessTs: Long,
): ConnectionUiPhase {
    val (s, syncState, remoteSearching) = sCore
    // Positional unpacking: swapping two Booleans still compiles but silently changes the resolved
    // phase.
    val (lanSearching, hasLan, remotePaired) = flags
    return resolveConnectionUiPhase(
        s,
        syncState,
        remoteSearching,
        lanSearching,
        hasLan,
        remotePaired,
        newestPingSuccessTs,
    )
}
