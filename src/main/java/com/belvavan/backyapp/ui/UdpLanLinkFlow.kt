/*
 * Turns a flow of optional discovered servers into a flow of booleans telling whether each is
 * linked over UDP LAN.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UdpLanLinkFlow(
    private val flow: Flow<DiscoveredServer?>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(UdpLanLinkCollector(collector))
    }
}
