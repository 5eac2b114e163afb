/*
 * Each server the discovery flow emits gets its own coroutine in the view model's scope. That
 * coroutine prepares a UDP LAN probe and checks the desktop's health. If the answer still belongs
 * to the current discovery round, it either adopts the server as the discovered desktop or records
 * the failure. The generation passed in at construction is compared with
 * model.discoveryGeneration, so late answers from an earlier round are dropped.
 */
package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.data.DeviceDroppedException
import com.belvavan.backyapp.debug.AppDebugLogCollector
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.remote.BackyLanDns
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class DesktopDiscoveryCollector(
    private val model: GalleryViewModel,
    private val generation: Int,
) : FlowCollector<DiscoveredServer> {
    /**
     * Returns as soon as the probe is launched, so a slow health check never holds up collection
     * of the next emitted server.
     */
    override suspend fun emit(server: DiscoveredServer) {
        model.viewModelScope.launch {
            BackyLanDns.prepareUdpLanProbe(server)
            val url = server.url()
            // The second value of backupProgress is passed only when it is positive; zero or a
            // negative count becomes null.
            val outcome = model.backupRepository.checkDesktopHealth(
                url,
                model.backupProgress.value.second.takeIf { it > 0 },
                server.linkKind,
            )
            outcome.fold(
                onSuccess = { health ->
                    // Ignore results from an outdated discovery round
                    if (generation != model.discoveryGeneration) return@fold
                    if (health.ok) {
                        val merged = model.mergeDiscoveredWithHealth(server, health)
                        AppDebugLogCollector.logHealthCheckSuccess(url)
                        model.saveHasConnectedOnce()
                        model.detachRemoteTunnel()
                        // Published only after the connection is saved and the remote tunnel is
                        // detached, so observers see the merged server once that work is done.
                        model._discoveredDesktop.value = merged
                        // Runs in a separate coroutine so the fold finishes without waiting for
                        // the disk space query.
                        model.viewModelScope.launch {
                            model.refreshDiskSpaceInternal(url)
                        }
                    } else {
                        AppDebugLogCollector.logHealthCheckFailed(url)
                        model.applyDiscoveryHealthProbeFailed(server)
                    }
                },
                onFailure = { e ->
                    if (generation != model.discoveryGeneration) return@fold
                    if (e is DeviceDroppedException) {
                        // A dropped device is neither logged nor marked failed here. If repair
                        // fails, healthWake is sent a signal so HealthCheckLoop runs its next
                        // round without waiting out its interval.
                        val repaired = model.tryRepairOrDrop(url)
                        if (!repaired) {
                            model.healthWake.trySend(Unit)
                        }
                        return@fold
                    }
                    AppDebugLogCollector.logHealthCheckFailed(url)
                    model.applyDiscoveryHealthProbeFailed(server)
                },
            )
        }
    }
}
