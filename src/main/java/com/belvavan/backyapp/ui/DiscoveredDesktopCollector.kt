/*
 * Passes every discovered-server value, null included, straight to BackyLanDns.syncFromDiscovered
 * as a stateless flow collector.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.remote.BackyLanDns
import kotlinx.coroutines.flow.FlowCollector

internal object DiscoveredDesktopCollector : FlowCollector<DiscoveredServer?> {
    override suspend fun emit(value: DiscoveredServer?) {
        BackyLanDns.syncFromDiscovered(value)
    }
}
