/*
 * Runs the prefetch work, ends quietly on cancellation, and on every exit clears the job field and
 * may stop the foreground service.
 */
package com.belvavan.backyapp.ui

import java.util.concurrent.CancellationException

internal suspend fun GalleryViewModel.prefetchOfflineCache(cacheFolder: String, label: String) {
    try {
        runOfflineCachePrefetchWork(cacheFolder, label)
    } catch (e: CancellationException) {
        // Cancellation ends the prefetch quietly.
    } finally {
        offlineCachePrefetchJob = null
        maybeStopOfflineCacheForegroundService()
    }
}
