/*
 * Every 500 ms, turns the drained relay and LAN byte counts into per-second receive and send
 * rates. It publishes these rates together with the latest WebRTC quality snapshot and repeats
 * until the calling scope is cancelled.
 */
package com.belvavan.backyapp.ui

import android.os.SystemClock
import com.belvavan.backyapp.remote.BackyHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class LinkSpeedSampler(
    private val viewModel: GalleryViewModel,
) {
    suspend fun CoroutineScope.sample() {
        // Sums the relay and LAN byte counters into per-second rates.
        var lastMs = SystemClock.elapsedRealtime()
        while (isActive) {
            delay(500)
            val now = SystemClock.elapsedRealtime()
            // The rate uses the measured interval, not the nominal 500 ms, and the clamp prevents
            // division by zero. For example, 3000 bytes over 600 ms gives 3000*1000/600 = 5000
            // bytes/s.
            val dt = (now - lastMs).coerceAtLeast(1L)
            lastMs = now
            val (wsRx, wsTx) = viewModel.signalingSession.drainRelayByteCounters()
            val (lanRx, lanTx) = BackyHttp.drainLanByteCounters()
            val rx = wsRx + lanRx
            val tx = wsTx + lanTx
            viewModel._relayLinkSpeed.value = RelayLinkSpeed(
                rx * 1000L / dt,
                tx * 1000L / dt,
            )
            viewModel._webrtcQualitySnapshot.value = viewModel.signalingSession.latestWebRtcQualitySnapshot()
        }
    }
}
