package com.belvavan.backyapp.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun GalleryViewModel.drainOfflineCacheBackupQueue(scope: CoroutineScope) {
    try {
        var nextDelay = 0L
        // Each pass re-checks every precondition and ends the drain at the first failure,
        // including an empty queue or no discovered desktop.
        while (true) {
            if (nextDelay > 0) delay(nextDelay)
            if (!scope.isActive) return
            if (!offlineCacheRepository.isEnabled) return
            if (!isOnLanForOfflineCache()) return
            val fg = _isInForeground.value
            if (!fg && !offlineCacheRepository.isAllowBackground) return

            val entry = offlineCacheRepository.peekQueue() ?: return
            val server = _discoveredDesktop.value ?: return
            val rf = buildRemoteForQueueEntry(entry, server.url())

            val thumbOk = if (!offlineCacheRepository.isCached(entry.folder, entry.filename, "thumb_viewer")) {
                offlineCacheRepository.fetchAndStore(
                    rf.thumbnailUrl, entry.folder, entry.filename, entry.mediaType, "thumb_viewer"
                )
            } else true

            val isVideo = entry.mediaType == "video"
            val videoMode = offlineCacheRepository.videoCacheMode()
            val videoOk = if (isVideo && videoMode != "never") {
                // "480p" stores the proxy video; any other mode except "never" stores the tiny
                // proxy.
                val (vu, vv) = when (videoMode) {
                    "480p" -> Pair(rf.videoProxyUrl, "video_proxy")
                    else -> Pair(rf.videoTinyProxyUrl, "video_tinyproxy")
                }
                if (!offlineCacheRepository.isCached(entry.folder, entry.filename, vv)) {
                    offlineCacheRepository.fetchAndStore(vu, entry.folder, entry.filename, "video", vv)
                } else true
            } else true

            // The entry stays at the queue head until both parts are stored.
            if (thumbOk && videoOk) {
                offlineCacheRepository.queueRemove(entry.folder, entry.filename)
                nextDelay = 150L
            } else {
                val skipped = offlineCacheRepository.queueRecordFailure(entry.folder, entry.filename)
                // A true result waits 3000 ms before the next pass; otherwise 150 ms.
                nextDelay = if (skipped) 3000L else 150L
            }
        }
    } finally {
        offlineCacheBackupQueueJob = null
        maybeStopOfflineCacheForegroundService()
    }
}
