/*
 * Caches queued offline-cache entries one at a time until something stops the loop. Each pass
 * checks in order that the scope is active, the cache is enabled, the device is on LAN, background
 * work is allowed and there is a queue head and a desktop. It then fetches the viewer thumbnail
 * and, for videos, one video variant, skipping any variant already cached.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.OfflineCacheRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun GalleryViewModel.drainOfflineCacheBackupQueue(scope: CoroutineScope) {
    try {
        // Zero on the first pass, so the first entry starts without waiting.
        var nextDelay = 0L
        while (true) {
            if (nextDelay > 0) delay(nextDelay)
            if (!scope.isActive) return
            if (!offlineCacheRepository.isEnabled) return
            if (!isOnLanForOfflineCache()) return
            val inForeground = _isInForeground.value
            if (!inForeground && !offlineCacheRepository.isAllowBackground) return

            // The entry is only peeked here and leaves the queue only through queueRemove after
            // success.
            val entry = offlineCacheRepository.peekQueue() ?: return
            val server = _discoveredDesktop.value ?: return
            val remote = buildRemoteForQueueEntry(entry, server.url())

            val thumbOk = if (!offlineCacheRepository.isCached(entry.folder, entry.filename, OfflineCacheRepository.VAR_THUMB_VIEWER)) {
                offlineCacheRepository.fetchAndStore(
                    remote.thumbnailUrl, entry.folder, entry.filename, entry.mediaType, OfflineCacheRepository.VAR_THUMB_VIEWER
                )
            } else true

            val isVideo = entry.mediaType == OfflineCacheRepository.MEDIA_VIDEO
            val videoMode = offlineCacheRepository.videoCacheMode()
            val videoOk = if (isVideo && videoMode != OfflineCacheRepository.VIDEO_MODE_NEVER) {
                // VIDEO_MODE_480P picks the proxy URL; any other mode except never picks the tiny
                // proxy.
                val (videoUrl, variant) = when (videoMode) {
                    OfflineCacheRepository.VIDEO_MODE_480P -> Pair(remote.videoProxyUrl, OfflineCacheRepository.VAR_VIDEO_PROXY)
                    else -> Pair(remote.videoTinyProxyUrl, OfflineCacheRepository.VAR_VIDEO_TINYPROXY)
                }
                if (!offlineCacheRepository.isCached(entry.folder, entry.filename, variant)) {
                    offlineCacheRepository.fetchAndStore(videoUrl, entry.folder, entry.filename, OfflineCacheRepository.MEDIA_VIDEO, variant)
                } else true
            } else true

            if (thumbOk && videoOk) {
                offlineCacheRepository.queueRemove(entry.folder, entry.filename)
                nextDelay = 150L
            } else {
                val skipped = offlineCacheRepository.queueRecordFailure(entry.folder, entry.filename)
                // When queueRecordFailure returns true, the next pass waits 3000 ms; otherwise it
                // retries after 150 ms, the same pause as after a success.
                nextDelay = if (skipped) 3000L else 150L
            }
        }
    } finally {
        // This runs on every early return and on cancellation, so the job field never keeps a
        // finished drain.
        offlineCacheBackupQueueJob = null
        maybeStopOfflineCacheForegroundService()
    }
}
