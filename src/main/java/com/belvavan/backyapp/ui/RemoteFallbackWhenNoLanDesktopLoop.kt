package com.belvavan.backyapp.ui

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.data.DeviceDroppedException
import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.remote.BackyHttp
import com.belvavan.backyapp.remote.BackyTunnelConstants
import com.belvavan.backyapp.remote.DesktopSignalingIdStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * Transport picker: **UDP LAN** ([DesktopLinkKind.UdpLan]) wins when a desktop has been discovered.
 * Otherwise **Render signaling** and, off cellular, WebRTC.
 *
 * Loops while the scope is active. When **UDP LAN** is set, the remote tunnel is detached and fallback work is skipped.
 * Errors are logged and retried after 3s.
 */
internal suspend fun CoroutineScope.remoteFallbackWhenNoLanDesktopLoop(model: GalleryViewModel) {
    while (isActive) {
        // Without remote bootstrap the loop polls once a second and skips the kick/timeout wait
        // below.
        if (!model.shouldEnableRemoteBootstrap()) {
            delay(1_000L)
            continue
        }
        try {
            // Wakes immediately on a remote fallback kick, otherwise after 2s.
            select {
                model.remoteFallbackKick.onReceive { }
                onTimeout(2_000L) { }
            }
            val url = BackyTunnelConstants.BASE_URL
            val device = model._discoveredDesktop.value
            if (device?.linkKind == DesktopLinkKind.UdpLan) {
                // LAN desktop available: drop the remote tunnel.
                model.detachRemoteTunnel()
                continue
            }
            // elapsedRealtime is monotonic, so wall-clock changes cannot shorten the grace window.
            // For example, a restart at 10_000 and now at 13_000 gives 3_000, under 5_000, so this
            // round is skipped.
            val startedAtMs = SystemClock.elapsedRealtime()
            val elapsedSinceDiscoveryRestartMs = startedAtMs - model.discoveryRestartElapsedMs
            val isCellular = model._isOnCellular.value
            // Grace window after a discovery restart: give LAN discovery 5s before reconnecting remotely (not on cellular).
            if (elapsedSinceDiscoveryRestartMs < 5_000L && device == null && !isCellular) {
                continue
            }
            // A discovered non-LAN desktop with a live relay session needs no reconnect.
            if (device != null) {
                if (device.linkKind == DesktopLinkKind.UdpLan) continue
                if (model.signalingSession.isSignalingConnected() && BackyHttp.relaySession === model.signalingSession) continue
            }
            Log.i(
                "GalleryViewModel",
                "Remote fallback: reconnect signaling" + (if (isCellular) " (cellular — skipping P2P)" else " + WebRTC") + " → ${BackyTunnelConstants.SIGNALING_WS_URL}",
            )
            val ok =
                try {
                    // A thrown exception counts as a failed connect, and the next attempt waits
                    // for a kick or the 2s timeout.
                    model.signalingSession.connectSignalingOnly(28L, true).ok
                } catch (e: Exception) {
                    Log.w("GalleryViewModel", "Remote fallback: connectSignalingOnly failed: ${e.message}")
                    false
                }
            if (!ok) continue

            // A null result means the listing is undetermined, so the unreachable flag is left as
            // is and setup continues.
            when (model.signalingSession.isExpectedDesktopListedOnRender()) {
                false -> {
                    Log.i(
                        "GalleryViewModel",
                        "Remote fallback: expected desktop id ${DesktopSignalingIdStore.get(model.context)} not in Render /status devices -> offline",
                    )
                    model.detachRemoteTunnel()
                    withContext(Dispatchers.Main.immediate) {
                        model.setDesktopUnreachable(true)
                        showDesktopOfflineSnackbarIfUserWasConnected(model)
                    }
                    continue
                }
                true -> model.setDesktopUnreachable(false)
                null -> Unit
            }

            // On cellular, WebRTC is skipped and the signaling session is installed as the relay
            // directly.
            if (!isCellular) {
                val webrtcOk =
                    try {
                        model.signalingSession.startWebRtcForRemoteTunnel(35L) == null
                    } catch (e: Exception) {
                        Log.w("GalleryViewModel", "Remote fallback: startWebRtcForRemoteTunnel failed: ${e.message}")
                        false
                    }
                // On failure [BackyHttp.relaySession] is left untouched and the peer is shut down.
                if (!webrtcOk) {
                    model.signalingSession.shutdownPeerOnly()
                    continue
                }
            }

            // This runs only after WebRTC succeeded or on cellular. The check above then skips
            // reconnecting while this session stays connected.
            BackyHttp.relaySession = model.signalingSession

            // Proof: desktop echoes its own copy of the message to Render; expect that arrival on this client.
            val echoOk =
                try {
                    // The echo result is only logged and does not gate the health check below.
                    model.signalingSession.relayEchoPing(8_000L)
                } catch (e: Exception) {
                    Log.w("GalleryViewModel", "relay_echo ping failed: ${e.message}")
                    false
                }
            Log.i(
                "GalleryViewModel",
                "Signaling relay_echo (mobile→Render→desktop→mobile): " +
                    (if (echoOk) "OK" else "FAIL/TIMEOUT") +
                    " — see Logcat BackySignaling + desktop [Backy] relay_echo",
            )

            // Health check over the tunnel, passing the backup progress only when positive.
            val statsProgress = model.backupProgress.value.second
            val health = model.backupRepository.checkDesktopHealth(
                url,
                statsProgress.takeIf { it > 0 },
                model.signalingSession.currentLinkKind(),
            )
            health.fold(
                onSuccess = { status ->
                    if (status.ok && isActive) {
                        model.persistSignalingIdFromHealth(status)
                        withContext(Dispatchers.Main.immediate) {
                            model.setWaitingForDesktop(false)
                            model.setDesktopUnreachable(false)
                            try {
                                // The desktop is published from the health status after the stats
                                // snapshot, and also when the snapshot throws.
                                model.applyStatsSnapshot(thenRun = { model.applyRemoteDesktopHealth(status) })
                            } catch (_: Exception) {
                                model.applyRemoteDesktopHealth(status)
                            }
                        }
                        // The refresh runs in the view model scope, outside this loop.
                        model.viewModelScope.launch {
                            model.startObservingSignalingDevices()
                            // Bumping the trigger value makes its observers reload MediaStore
                            // content.
                            model._mediaStoreRefreshTrigger.value = model._mediaStoreRefreshTrigger.value + 1
                            // The desktop's record of this phone's backups is read again over the tunnel.
                            model.refreshBackedUpFromServer(url)
                        }
                    } else {
                        model.detachRemoteTunnel()
                    }
                    Unit
                },
                onFailure = { e ->
                    if (e is DeviceDroppedException) {
                        // A dropped device keeps the tunnel attached and marks the app as waiting.
                        // Any other failure detaches it.
                        withContext(Dispatchers.Main.immediate) {
                            model.setWaitingForDesktop(true)
                            model.setDesktopUnreachable(true)
                            showDeviceDroppedSnackbarIfNeeded(model)
                        }
                        return@fold
                    }
                    model.detachRemoteTunnel()
                },
            )
        } catch (e: Exception) {
            // A CancellationException is caught here too, and the following delay rethrows it,
            // which ends the loop.
            Log.e("GalleryViewModel", "Remote fallback loop error (will retry)", e)
            delay(3_000L)
        }
    }
}

/**
 * The relay does not list the desktop: when this phone had been linked to it, the offline snackbar
 * shows until a desktop is found again. Runs on the main thread.
 */
internal fun showDesktopOfflineSnackbarIfUserWasConnected(model: GalleryViewModel) {
    if (model._hasConnectedOnce.value) model._desktopOfflineNotice.value = true
}
