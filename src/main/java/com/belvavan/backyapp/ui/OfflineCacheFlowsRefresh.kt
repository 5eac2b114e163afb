package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.BackedUpMedia
import com.belvavan.backyapp.data.MediaItem
import com.belvavan.backyapp.data.OfflineCacheFolderPlayableVideoCount
import com.belvavan.backyapp.data.OfflineCacheFolderThumbCount

// Combines five offline-cache-related values and ignores them; the result only signals a change.
internal suspend fun offlineCacheFlowsRefresh(
    thumbCounts: List<OfflineCacheFolderThumbCount>,
    playableCounts: List<OfflineCacheFolderPlayableVideoCount>,
    mediaItems: List<MediaItem>,
    backedUpItems: List<BackedUpMedia>,
    serverFetchedPages: List<BackedUpMedia>,
) {
}
