package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.ui.components.OfflineCacheOverlay

/**
 * Offline-cache badge for one album: null while the cache is off, the album is empty or nothing is
 * cached; Partial until every item has a cached thumbnail; then FullyPlayable once every video is
 * also playable offline, else ThumbsFull.
 */
internal fun offlineCacheOverlayForAlbum(
    enabled: Boolean,
    thumbCount: Int,
    playableVideoCount: Int,
    itemTarget: Int,
    videoTarget: Int,
): OfflineCacheOverlay? {
    if (!enabled || itemTarget <= 0 || thumbCount <= 0) return null
    if (thumbCount < itemTarget) return OfflineCacheOverlay.Partial
    return if (playableVideoCount >= videoTarget) OfflineCacheOverlay.FullyPlayable else OfflineCacheOverlay.ThumbsFull
}

/**
 * Badge for a memory folder, from the counts of all its albums together. Album ids that are not
 * in [albumsById] are left out.
 */
internal fun offlineCacheOverlayForAlbumIds(
    offlineCacheEnabled: Boolean,
    folderAlbumIds: Set<String>,
    albumsById: Map<String, Album>,
    thumbCounts: Map<String, Int>,
    playableVideoCounts: Map<String, Int>,
): OfflineCacheOverlay? {
    val albums = folderAlbumIds.mapNotNull { albumsById[it] }
    return offlineCacheOverlayForAlbum(
        offlineCacheEnabled,
        albums.sumOf { thumbCounts[it.id] ?: 0 },
        albums.sumOf { playableVideoCounts[it.id] ?: 0 },
        albums.sumOf { it.itemCount },
        albums.sumOf { it.videoCount },
    )
}
