package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer
import kotlinx.coroutines.flow.FlowCollector

/** Handles errors of the discovery flow by printing their stack trace. */
internal class DesktopDiscoveryErrorHandler : suspend (FlowCollector<DiscoveredServer>, Throwable) -> Unit {
    /**
     * The error is only printed. Nothing is emitted to the collector.
     */
    override suspend fun invoke(collector: FlowCollector<DiscoveredServer>, e: Throwable) {
        e.printStackTrace()
    }
}
