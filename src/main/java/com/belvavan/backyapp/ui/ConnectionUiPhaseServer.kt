package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

internal fun connectionUiPhaseServer(
    s: DiscoveredServer?,
    syncState: SyncState,
    remoteSearching: Boolean,
) = Triple(s, syncState, remoteSearching)
