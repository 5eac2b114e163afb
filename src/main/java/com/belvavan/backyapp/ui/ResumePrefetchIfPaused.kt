/*
 * Resumes the offline-cache prefetch only when the caller reports it as paused.
 */
package com.belvavan.backyapp.ui

private suspend fun GalleryViewModel.resumePrefetchIfPaused(paused: Boolean) {
    if (paused) {
        resumeOfflineCachePrefetchIfPaused()
    }
}
