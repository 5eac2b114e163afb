package com.belvavan.backyapp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.BackupForegroundService
import com.belvavan.backyapp.data.PermanentUploadFailures
import com.belvavan.backyapp.debug.AppDebugLogCollector
import com.belvavan.backyapp.discovery.DiscoveredServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryViewModel : ViewModel() {

    fun startBatchBackup(desktop: DiscoveredServer, failureTracker: PermanentUploadFailures) {
        viewModelScope.launch {
            try {
                val baseUrl = desktop.url()
                val batchUploadedIds = mutableSetOf<Long>()
                while (isActive) {
                    val items = _mediaItems.value
                    // batchUploadedIds covers items uploaded in this run, so they are skipped even
                    // before the backed-up sets show them.
                    val excludeIds = _backedUpIds.value + _backedUpThisSession.value + batchUploadedIds
                    val next = items
                        .filter { failureTracker.pending(it.id, excludeIds) }
                        .sortedBy { it.dateAdded }
                        .firstOrNull()
                    if (next == null) {
                        // Suspend until some item becomes pending again
                        combine(
                            _mediaItems,
                            _backedUpIds,
                            _backedUpThisSession,
                            _failedBackups
                        ) { media, backedUp, session, _ ->
                            val pendingExclude = backedUp + session + batchUploadedIds
                            media.any { item -> failureTracker.pending(item.id, pendingExclude) }
                        }
                            .first { it }
                        // Loop back to pick the oldest pending item again rather than using
                        // whichever item woke the wait.
                        continue
                    }
                    withContext(Dispatchers.Main.immediate) {
                        _batchBackupRunning.value = true
                        _batchBackupCurrentItemId.value = next.id
                        _batchBackupProgress.value = Pair(0, 0)
                    }
                    // Pass a plan total only when a positive one is known, otherwise null.
                    val planTotal = backupProgress.value.second.takeIf { it > 0 }
                    val uploadResult = backupRepository
                        .uploadToDesktop(next, baseUrl, { }, planTotal)
                    withContext(Dispatchers.Main.immediate) {
                        _backupProgress.value = null
                        _batchBackupProgress.value = null
                    }
                    // A failed Result records nothing, so the same item can be picked again after
                    // the pause.
                    val result = uploadResult.getOrNull()
                    if (result != null) {
                        // Recording the permanent failure lets failureTracker.pending exclude this
                        // item from later picks.
                        if (result.permanentFailure) {
                            failureTracker.record(next.id, result)
                            publishPermanentUploadFailures(failureTracker)
                            AppDebugLogCollector.logUploadFailed(
                                baseUrl,
                                result.error ?: "Manual repair required"
                            )
                        }
                        if (result.success) {
                            // Use the local display name when the server returns no filename.
                            val desktopFilename = result.filename ?: next.displayName
                            backedUpRepository.markBackedUp(
                                serverId = result.serverId,
                                mediaId = next.id,
                                desktopUrl = baseUrl,
                                filename = desktopFilename,
                                originalDateAdded = next.dateAdded,
                                durationMs = next.duration
                            )
                            enqueueOfflineCacheAfterBackup(desktopFilename, next.isVideo)
                            batchUploadedIds.add(next.id)
                            _backedUpThisSession.value = _backedUpThisSession.value + next.id
                            withContext(Dispatchers.Main.immediate) {
                                _batchBackupJustCompletedId.value = next.id
                                // A separate coroutine clears the just-completed marker after 1.2
                                // s so the loop is not held up.
                                viewModelScope.launch {
                                    delay(1_200)
                                    _batchBackupJustCompletedId.value = null
                                }
                            }
                        }
                    }
                    delay(800)
                }
            } finally {
                // This runs on cancellation or error too, resetting the batch state and stopping
                // the foreground service.
                withContext(Dispatchers.Main.immediate) {
                    _batchBackupRunning.value = false
                    _batchBackupCurrentItemId.value = null
                    _batchBackupJustCompletedId.value = null
                    BackupForegroundService.stop(context)
                }
            }
        }
    }

}
