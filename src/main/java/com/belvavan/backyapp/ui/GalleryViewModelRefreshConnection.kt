package com.belvavan.backyapp.ui

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Pull-to-refresh: decide full reconnect vs cheap health ping, refresh drive stats,
 * server folders, backed-up state and disk space, then hold the gauge until
 * [gaugeHoldUntil] (no hold by default) before clearing the refreshing flags.
 */
internal fun GalleryViewModel.refreshConnection(gaugeHoldUntil: Long = 0L) {
    viewModelScope.launch {
        try {
            when (classifyPullRefreshSession()) {
                // There is no reconnect here, but the refreshes below still run.
                GalleryViewModel.PullRefreshSessionCheck.DeviceDropped ->
                    Unit
                GalleryViewModel.PullRefreshSessionCheck.NeedFullReconnect -> {
                    fullReconnectLikeRestart()
                }
                GalleryViewModel.PullRefreshSessionCheck.SoftOk -> {
                    // trySend never suspends, so the refresh continues without waiting for the
                    // health check.
                    healthWake.trySend(Unit)
                }
            }
            runDevPullRefreshDiagnostics()
            // This starts its own coroutine, so the steps below do not wait for it.
            refreshDriveStatus()
            val url = _discoveredDesktop.value?.url()
            if (url == null) {
                setDesktopUnreachable(true)
                delay(400)
            } else {
                // Each refresh returns true when the desktop has dropped this phone; the next runs
                // only when it has not, and all passing clears the dropped flag.
                val folderDropped = refreshServerFolders(url)
                if (!folderDropped) {
                    val backedUpDropped = refreshBackedUpFromServer(url)
                    if (!backedUpDropped) {
                        loadFavorites()
                        yield()
                        refreshDiskSpaceInternal(url)
                        context.getSharedPreferences("backy_device_was_dropped", Context.MODE_PRIVATE).edit().putBoolean("dropped", false).apply()
                        _deviceWasDropped.value = false
                    }
                }
            }
        } finally {
            // Runs even on failure or cancellation. It waits out the rest of the hold: if the hold
            // ends at 5000 and it is now 4200, it waits 800 ms.
            val rem = gaugeHoldUntil - SystemClock.elapsedRealtime()
            if (rem > 0) delay(rem)
            _isRefreshingDisk.value = false
            _pullRefreshGaugeHoldUntilMs.value = 0L
        }
    }
}
