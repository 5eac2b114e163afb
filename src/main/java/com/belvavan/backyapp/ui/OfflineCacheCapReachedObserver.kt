/*
 * Collects the repository's cap-reached ticks while the calling coroutine runs, and for each
 * nonzero tick cancels the prefetch job, clears its progress, active banner and paused state, then
 * posts a storage-limit completion banner.
 */
package com.belvavan.backyapp.ui

import kotlinx.coroutines.CoroutineScope

/** Cancel offline cache pre-fetch when the repository reports its storage cap was reached. */
class OfflineCacheCapReachedObserver(
    private val model: GalleryViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        model.offlineCacheRepository.capReachedTick.collect { tick ->
            if (tick == 0L) return@collect
            model.offlineCachePrefetchJob?.cancel()
            model.offlineCachePrefetchJob = null
            model._offlineCachePrefetchProgress.value = null
            model._offlineCachePrefetchActiveBanner.value = null
            model.offlineCachePrefetchPaused = null
            model._offlineCachePrefetchCompleteBanner.value =
                "Offline cache storage limit reached"
        }
    }
}
