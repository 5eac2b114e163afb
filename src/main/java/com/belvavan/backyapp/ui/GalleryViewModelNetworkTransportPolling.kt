/*
 * Checks connectivity every two seconds while the scope is active and compares it against the last
 * values, which start from the current flow values. An internet change only updates its flow. A
 * cellular change updates the flow, restarts discovery and, in the foreground without a dropped
 * device, schedules remote recovery.
 */
package com.belvavan.backyapp.ui

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun GalleryViewModel.pollNetworkTransport(scope: CoroutineScope) {
    var wasOnCellular = _isOnCellular.value
    var hadInternet = _hasInternet.value
    while (scope.isActive) {
        delay(2000)
        val nowCellular = computeIsOnCellular()
        val nowInternet = computeHasInternet()

        if (nowInternet != hadInternet) {
            _hasInternet.value = nowInternet
            hadInternet = nowInternet
        }

        if (nowCellular != wasOnCellular) {
            Log.i("GalleryViewModel", "Network transport changed (polled): cellular=$nowCellular")
            _isOnCellular.value = nowCellular
            wasOnCellular = nowCellular
            // Only a switch onto cellular nudges remote fallback; a switch off cellular skips this
            // send.
            if (nowCellular) remoteFallbackKick.trySend(Unit)
            restartDiscovery()
            if (_isInForeground.value && !_deviceWasDropped.value) scheduleRemoteRecoveryAfterForeground(true)
        }
    }
}
