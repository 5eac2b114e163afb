package com.belvavan.backyapp.ui

import android.util.Log
import com.belvavan.backyapp.OfflineCacheForegroundService
import com.belvavan.backyapp.RemoteConnectionForegroundService
import com.belvavan.backyapp.remote.BackyHttp
import kotlinx.coroutines.delay

private const val TAG = "GalleryViewModel"

/**
 * Started from onStop when the app goes to background. Delays for [cutoffMin] minutes then
 * fires a graceful disconnect unless:
 * - a batch backup is actively running (checked at wakeup)
 * - the offline cache is active on LAN: prefetch job running or queue not empty (checked at wakeup)
 */
internal suspend fun GalleryViewModel.disconnectAfterIdle(cutoffMin: Int) {
    // The Long literal keeps the multiply from overflowing Int, so 15 minutes gives 900_000 ms.
    delay(cutoffMin * 60_000L)
    if (_batchBackupRunning.value) {
        Log.i(TAG, "Background idle cutoff: backup in progress, skipping disconnect")
        return
    }
    // The cache-activity check applies only when background caching is allowed, caching is enabled
    // and the device is on LAN.
    if (offlineCacheRepository.isAllowBackground() && offlineCacheRepository.isEnabled() && isOnLanForOfflineCache()) {
        val prefetchRunning = offlineCachePrefetchJob?.isActive == true
        val queueHasItems = offlineCacheRepository.queueSize() > 0
        if (prefetchRunning || queueHasItems) {
            Log.i(TAG, "Background idle cutoff: offline cache active, skipping disconnect")
            return
        }
    }
    Log.i(TAG, "Background idle cutoff: $cutoffMin min elapsed, disconnecting remote session")
    remoteFallbackJob?.cancel()
    remoteFallbackJob = null
    discoveryJob?.cancel()
    discoveryJob = null
    BackyHttp.relaySession = null
    signalingSession.disconnectForBackground()
    RemoteConnectionForegroundService.stop(context)
    OfflineCacheForegroundService.stop(context)
    _discoveredDesktop.value = null
    // The flag is set only after the full teardown has run, and never on the skip paths above.
    idleCutoffFired.set(true)
}
