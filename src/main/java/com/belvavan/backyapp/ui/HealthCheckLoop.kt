/*
 * Runs until its scope is cancelled. Each round waits for a healthWake signal or a timeout, then
 * probes the current discovered desktop, but only while the app is in the foreground and no upload
 * is running. Every probe reports its elapsed time to recordProbeResult, never less than 1 ms. A
 * UdpLan desktop is dropped on its first failed probe. Other link kinds count consecutive failures
 * in remoteHealthConsecutiveFailures and go offline at the fifth. A DeviceDroppedException goes to
 * tryRepairOrDrop instead of being counted.
 */
package com.belvavan.backyapp.ui

import android.os.SystemClock
import android.util.Log
import com.belvavan.backyapp.data.DeviceDroppedException
import com.belvavan.backyapp.debug.AppDebugLogCollector
import com.belvavan.backyapp.discovery.DesktopLinkKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/** Periodic desktop health check loop; woken early through healthWake. */
internal class HealthCheckLoop(
    private val model: GalleryViewModel,
) {
    /**
     * Suspends for the life of the loop, so the caller must launch it in its own coroutine.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // Polls every 5 s while no desktop is known and every 10 s once one is.
            val interval = if (model._discoveredDesktop.value == null) 5000L else 10000L
            // Whichever clause fires first ends the wait. A wake signal consumes one element from
            // healthWake and starts the probe early.
            select {
                model.healthWake.onReceive { }
                onTimeout(interval) { }
            }

            // A skipped round goes back to waiting, so the next probe happens at least one
            // interval later.
            if (!model._isInForeground.value) continue
            if (model._uploadState.value is UploadState.Uploading) continue

            val desktop = model._discoveredDesktop.value ?: continue
            // elapsedRealtime is monotonic, so the measured probe time is not affected by changes
            // to the wall clock.
            val startedAt = SystemClock.elapsedRealtime()

            model.backupRepository.checkDesktopHealth(
                desktop.url(),
                model.backupProgress.value.second.takeIf { it > 0 },
                desktop.linkKind,
            ).fold(
                onSuccess = { health ->
                    val elapsedMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(1L)
                    model.recordProbeResult(elapsedMs, success = health.ok, timeout = false)
                    if (health.ok) {
                        model.persistSignalingIdFromHealth(health)
                        // Only non-UdpLan links use the failure counter, so a healthy answer
                        // resets it only for them.
                        if (desktop.linkKind != DesktopLinkKind.UdpLan) {
                            model.remoteHealthConsecutiveFailures.set(0)
                        }
                    } else {
                        AppDebugLogCollector.logHealthCheckFailed(desktop.url())
                        if (desktop.linkKind == DesktopLinkKind.UdpLan) {
                            // The desktop is marked unreachable before it is cleared, so anything
                            // observing the cleared value already sees the flag.
                            model.desktopUnreachable = true
                            model._discoveredDesktop.value = null
                        } else {
                            // For example, after four earlier failures incrementAndGet returns 5.
                            // The desktop is then detached, marked unreachable and cleared, and
                            // the counter goes back to 0 for the next desktop.
                            val n = model.remoteHealthConsecutiveFailures.incrementAndGet()
                            Log.w(
                                "GalleryViewModel",
                                "Remote desktop health not OK ($n/5 before offline): ${desktop.url()}",
                            )
                            if (n >= 5) {
                                model.detachRemoteTunnel()
                                model.desktopUnreachable = true
                                model._discoveredDesktop.value = null
                                model.remoteHealthConsecutiveFailures.set(0)
                            }
                        }
                    }
                },
                onFailure = { e ->
                    val elapsedMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(1L)
                    model.recordProbeResult(elapsedMs, success = false, timeout = model.isTimeoutLike(e))

                    if (e is DeviceDroppedException) {
                        // The counter is reset because repair or drop replaces this desktop, so
                        // its earlier failures should not count against the next one.
                        model.remoteHealthConsecutiveFailures.set(0)
                        model.tryRepairOrDrop(desktop.url())
                        return@fold
                    }

                    AppDebugLogCollector.logHealthCheckFailed(desktop.url())
                    if (desktop.linkKind == DesktopLinkKind.UdpLan) {
                        // A thrown error on a UdpLan link is treated the same as an unhealthy
                        // answer: the desktop is dropped at once.
                        model.desktopUnreachable = true
                        model._discoveredDesktop.value = null
                    } else {
                        // Not-OK answers and thrown errors add to the same counter, so any mix of
                        // five in a row takes the desktop offline.
                        val n = model.remoteHealthConsecutiveFailures.incrementAndGet()
                        Log.w(
                            "GalleryViewModel",
                            "Remote desktop health check failed ($n/5 before offline): ${e.message}",
                        )
                        if (n >= 5) {
                            model.detachRemoteTunnel()
                            model.desktopUnreachable = true
                            model._discoveredDesktop.value = null
                            model.remoteHealthConsecutiveFailures.set(0)
                        }
                    }
                },
            )
        }
    }
}
