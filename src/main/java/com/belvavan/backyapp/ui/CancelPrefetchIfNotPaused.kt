package com.belvavan.backyapp.ui

/**
 * Cancels only when not paused; a paused prefetch is left alone.
 */
private suspend fun GalleryViewModel.cancelPrefetchIfNotPaused(paused: Boolean) {
    if (!paused) {
        // Kill the offline-cache prefetch job.
        cancelOfflineCachePrefetch(true)
    }
}
