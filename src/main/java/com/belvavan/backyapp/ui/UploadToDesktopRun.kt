/*
 * Uploads one media item to a desktop backup server, optionally as a repair of an item already
 * backed up, and publishes the result through the view model's upload state. On repair it takes
 * the server filename from the local backed-up record or, failing that, from the server's sync
 * list, then opens a repair on that cache file and drops it from the full-resolution cache before
 * uploading. A success records the backup, clears the item's permanent failure, ends the repair
 * and queues offline caching, while failures are logged and shown as errors. The finally block
 * ends any repair still open and clears the repair flag.
 */
package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.data.CacheRepairGate
import com.belvavan.backyapp.data.MediaItem
import com.belvavan.backyapp.data.PermanentUploadFailures
import com.belvavan.backyapp.debug.AppDebugLogCollector
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun GalleryViewModel.uploadToDesktopRun(
    repair: Boolean,
    targetItem: MediaItem,
    url: String,
    failureTracker: PermanentUploadFailures,
) {
    // Holds the open cache repair so the finally block can end it if the success path did not.
    val cacheRepair = Ref.ObjectRef<CacheRepairGate.Repair?>()
    try {
        val cachedFilename = if (repair) backedUpRepository.getFilename(targetItem.id) else null
        // On repair, fall back to the server's sync list when no usable local filename is known
        val serverFilename =
            if (repair && cachedFilename.isNullOrBlank()) {
                backupRepository.fetchSyncList(
                    desktopUrl = url,
                    mediaId = targetItem.id,
                ).getOrThrow().singleOrNull()?.filename
            } else {
                cachedFilename
            }
        if (repair && !serverFilename.isNullOrBlank()) {
            cacheRepair.element = offlineCacheRepository.beginRepairFile("", serverFilename)
            // Removing the entry stops the full-resolution cache from offering the file being
            // replaced.
            _fullresCache.value = _fullresCache.value - serverFilename
        }
        val result = backupRepository.uploadToDesktop(
            mediaItem = targetItem,
            desktopUrl = url,
            onProgress = { progress ->
                viewModelScope.launch(Dispatchers.Main.immediate) {
                    reportUploadProgress(
                        progress,
                    )
                }
            },
            totalCount = backupProgress.value.second.takeIf { it > 0 },
            repairFilename = serverFilename,
            repairRequested = repair,
        )
        val uploadResult = result.getOrNull()
        if (uploadResult?.permanentFailure == true) {
            failureTracker.record(targetItem.id, uploadResult)
            publishPermanentUploadFailures(failureTracker)
        }
        if (uploadResult?.success == true) {
            val savedFilename = uploadResult.filename ?: targetItem.displayName
            backedUpRepository.markBackedUp(
                serverId = uploadResult.serverId,
                mediaId = targetItem.id,
                desktopUrl = url,
                filename = savedFilename,
                originalDateAdded = targetItem.dateAdded,
                durationMs = targetItem.duration,
            )
            failureTracker.repaired(targetItem.id)
            publishPermanentUploadFailures(failureTracker)
            cacheRepair.element?.let { offlineCacheRepository.endRepairFile(it) }
            // Cleared here so the finally block does not end the same repair twice.
            cacheRepair.element = null
            enqueueOfflineCacheAfterBackup(savedFilename, targetItem.isVideo)
            AppDebugLogCollector.logUploadSuccess(url, savedFilename)
            _uploadState.value = UploadState.Success
        } else if (uploadResult?.error != null) {
            val msg = uploadResult.error ?: "Upload failed"
            AppDebugLogCollector.logUploadFailed(url, msg)
            _uploadState.value = UploadState.Error(msg)
        } else {
            val msg = result.exceptionOrNull()?.message ?: "Upload failed"
            AppDebugLogCollector.logUploadFailed(url, msg)
            _uploadState.value = UploadState.Error(msg)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as an upload error.
        throw e
    } catch (e: Exception) {
        val msg = e.message ?: "Could not finish backup update"
        AppDebugLogCollector.logUploadFailed(url, msg)
        _uploadState.value = UploadState.Error(msg)
    } finally {
        // Release a repair that was begun but not finished, even when cancelled
        withContext(NonCancellable) {
            cacheRepair.element?.let { offlineCacheRepository.endRepairFile(it) }
        }
        // Reset on every exit, including errors and cancellation.
        mediaRepairInProgress = false
    }
}
