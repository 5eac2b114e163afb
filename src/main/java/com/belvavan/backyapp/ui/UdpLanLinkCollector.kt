/*
 * Maps each discovered server to whether it is linked over UDP LAN, emitting false when the server
 * is null.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.DiscoveredServer
import kotlinx.coroutines.flow.FlowCollector

class UdpLanLinkCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<DiscoveredServer?> {

    override suspend fun emit(value: DiscoveredServer?) {
        collector.emit(value?.linkKind == DesktopLinkKind.UdpLan)
    }
}
