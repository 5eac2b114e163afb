/*
 * Bundles the server, sync state and remote-search flag into a Triple, keeping argument order.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

internal fun connectionUiPhaseServer(
    server: DiscoveredServer?,
    syncState: SyncState,
    remoteSearching: Boolean,
) = Triple(server, syncState, remoteSearching)
