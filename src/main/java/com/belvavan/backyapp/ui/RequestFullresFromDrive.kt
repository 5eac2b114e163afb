/*
 * Fetches a full-resolution image through Drive by creating a request, then polling its status
 * every 2 s. Fetching, Success or Error states go to _fullresFetchState, keyed by filename. A
 * child coroutine animates the progress meanwhile, and the finally block stops it on every exit,
 * including cancellation or exceptions.
 */
package com.belvavan.backyapp.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun GalleryViewModel.requestFullresFromDrive(filename: String) {
    _fullresFetchState.value = filename to FullresFetchState.Fetching(0f)
    // A null request id ends at once with an error, before any progress job starts.
    val requestId = driveRepository.createFullresRequest(filename) ?: run {
        _fullresFetchState.value = filename to FullresFetchState.Error("Failed to create request")
        return
    }
    val startTime = System.currentTimeMillis()
    // Child of the current coroutine, so it is cancelled together with it.
    val progressJob = CoroutineScope(currentCoroutineContext()).launch {
        runFullresProgressJob(startTime, filename)
    }
    try {
        val pollIntervalMs = 2000L
        // Time counts from after request creation, so the 120 s limit covers polling only.
        var elapsed = System.currentTimeMillis() - startTime
        var status = driveRepository.getRequestStatus(requestId)
        while (true) {
            // Branch order matters: a completed status wins even past 120 s, and timeout applies
            // only to a present, unfinished status.
            when {
                status?.status == "completed" && status.driveFileId != null -> {
                    progressJob.cancel()
                    val bytes = driveRepository.getFileBytes(status.driveFileId!!)
                    if (bytes != null) {
                        // A repeated filename replaces the earlier cached bytes.
                        _fullresCache.value = _fullresCache.value + (filename to bytes)
                        _fullresFetchState.value = filename to FullresFetchState.Success(bytes)
                    } else {
                        _fullresFetchState.value = filename to FullresFetchState.Error("Failed to download")
                    }
                    break
                }
                status == null -> {
                    progressJob.cancel()
                    _fullresFetchState.value = filename to FullresFetchState.Error("Request not found")
                    break
                }
                elapsed > 120000L -> {
                    progressJob.cancel()
                    _fullresFetchState.value = filename to FullresFetchState.Error("Timeout waiting for Desktop")
                    break
                }
                else -> {
                    delay(pollIntervalMs)
                    elapsed = System.currentTimeMillis() - startTime
                    status = driveRepository.getRequestStatus(requestId)
                }
            }
        }
    } finally {
        progressJob.cancel()
    }
}
