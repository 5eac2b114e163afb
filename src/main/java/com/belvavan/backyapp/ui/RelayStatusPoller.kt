/*
 * Keeps the UI's relay status flags current. While remote bootstrap is disabled, it clears them
 * once per second. Otherwise, every 200 ms it reads the signaling connection state, and on every
 * tenth pass it checks the mobile listing on the IO dispatcher. The relay counts as reachable
 * whenever either signal is good, and it is shown as unreachable only after 5 s with no healthy
 * pass.
 */
package com.belvavan.backyapp.ui

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class RelayStatusPoller(
    private val viewModel: GalleryViewModel,
) {
    suspend fun CoroutineScope.poll() {
        // The counter advances only in the enabled branch, so the listing check runs about every 2
        // s or later.
        var mobileListedPollTick = 0
        while (isActive) {
            if (!viewModel.shouldEnableRemoteBootstrap()) {
                viewModel._signalingConnectedForUi.value = false
                viewModel._relayServerReachable.value = false
                viewModel._relayMobileListedOnRender.value = null
                delay(1_000)
            } else {
                val connected = viewModel.signalingSession.isSignalingConnected()
                viewModel._signalingConnectedForUi.value = connected
                mobileListedPollTick++
                // Check the listing only on every tenth tick.
                if (mobileListedPollTick % 10 == 0) {
                    // An exception or a null result leaves the previous listing value unchanged.
                    val listed = try {
                        withContext(Dispatchers.IO) { MobileListedCheck(viewModel).invoke() }
                    } catch (e: Exception) {
                        null
                    }
                    if (listed != null) {
                        viewModel._relayMobileListedOnRender.value = listed
                    }
                }
                val now = SystemClock.elapsedRealtime()
                // A stored listed value of true keeps the relay healthy even while signaling is
                // disconnected.
                val healthy = connected || viewModel._relayMobileListedOnRender.value == true
                if (healthy) {
                    viewModel.lastRelayReachableAtMs = now
                    viewModel._relayServerReachable.value = true
                } else if (now - viewModel.lastRelayReachableAtMs >= 5_000L) {
                    viewModel._relayServerReachable.value = false
                }
                delay(200)
            }
        }
    }
}
