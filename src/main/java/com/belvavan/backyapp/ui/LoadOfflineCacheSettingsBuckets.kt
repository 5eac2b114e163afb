/*
 * Builds one offline-cache settings row per server folder by joining disk stats, cached thumbnail
 * counts and playable video counts from offlineCacheRepository with the server's own folder
 * totals. The folder named "default" is the Camera Roll: its cached counts come from the orphan
 * coverage count and its targets from the dual-stats snapshot, not from the per-folder counts. The
 * rows are then sorted for display.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.OfflineCacheRepository
import com.belvavan.backyapp.data.OfflineCacheSettingsBucket

/**
 * Builds one offline-cache settings row per server folder, with Camera Roll
 * first and the remaining folders sorted by label.
 */
internal suspend fun GalleryViewModel.loadOfflineCacheSettingsBuckets(): List<OfflineCacheSettingsBucket> {
    // All three repository lists are keyed by folder name, so a folder missing from any of them
    // falls back to 0 cached items and 0 bytes below.
    val diskStats = offlineCacheRepository.bucketStats().associateBy { it.folder }
    val thumbCounts = offlineCacheRepository.folderThumbCounts().associate { it.folder to it.cachedCount }
    val videoCounts = offlineCacheRepository.folderPlayableVideoCounts().associate { it.folder to it.cachedCount }
    val rootCoverage = countCameraRollOrphanCacheCoverage()
    val cameraRollSnapshot = _cameraRollDualStats.value
    val catalogAlbumById = memoryFolders.value.associateBy { it.id }
    val buckets = _serverFolders.value.map { folder ->
        val isCameraRoll = folder.name == "default"
        val cacheFolder = if (isCameraRoll) OfflineCacheRepository.CAMERA_ROLL_FOLDER else folder.name
        val label = if (isCameraRoll) {
            "Camera Roll"
        } else {
            // A null or blank display name falls back to the raw folder name.
            folder.displayName?.takeIf { it.isNotBlank() } ?: folder.name
        }
        val memoryFolderId = if (isCameraRoll) {
            null
        } else {
            memoryAlbumLogicalPath(folder.name, catalogAlbumById)
        }
        // The cache's counts name the Camera Roll's bucket "zzzRoot".
        val statsKey = if (isCameraRoll) "zzzRoot" else cacheFolder
        val disk = diskStats[statsKey]
        val thumbCount = thumbCounts[statsKey] ?: 0
        val diskVideoCount = videoCounts[statsKey] ?: 0

        val thumbCached: Int
        val videoCached: Int
        val diskTotal: Int
        if (isCameraRoll) {
            thumbCached = rootCoverage.photoThumbs
            videoCached = rootCoverage.playableVideoCount
            diskTotal = rootCoverage.thumbCount
        } else {
            videoCached = diskVideoCount
            // The thumbnail count includes videos, so photo thumbnails are the rest, clamped at 0;
            // for example, 50 thumbnails with 8 videos give 42.
            thumbCached = maxOf(0, thumbCount - diskVideoCount)
            diskTotal = thumbCount
        }

        val extraVideos: Int
        val extraThumbs: Int
        if (isCameraRoll) {
            // Extras are disk entries beyond what the Camera Roll coverage counts; for example,
            // 120 thumbnails, 20 videos and 90 covered photos give 100 images and 10 extra
            // thumbnails.
            extraVideos = maxOf(0, diskVideoCount - rootCoverage.playableVideoCount)
            val memoryImages = maxOf(0, thumbCount - diskVideoCount)
            extraThumbs = maxOf(0, memoryImages - rootCoverage.photoThumbs)
        } else {
            extraVideos = 0
            extraThumbs = 0
        }

        val rooted = if (isCameraRoll) serverOfflineCacheTotals(cameraRollSnapshot) else null
        val serverTotal: Pair<Int, Int>
        val serverVideos: Int
        // Snapshot totals are used only when their item count is positive; otherwise the folder's
        // own counts apply, so 30 photos and 5 videos give (35, 5).
        if (rooted != null && rooted.first > 0) {
            serverTotal = rooted.first to rooted.second
            serverVideos = rooted.second
        } else {
            serverTotal = (folder.photoCount + folder.videoCount) to folder.videoCount
            serverVideos = folder.videoCount
        }

        val totalItems: Int
        val totalVideos: Int
        if (isCameraRoll) {
            totalItems = offlineCacheItemTarget(cameraRollSnapshot)
            totalVideos = offlineCacheVideoTarget(cameraRollSnapshot)
        } else {
            totalItems = serverTotal.first
            totalVideos = serverVideos
        }

        OfflineCacheSettingsBucket(
            cacheFolder = cacheFolder,
            label = label,
            memoryFolderId = memoryFolderId,
            totalItems = serverTotal.first,
            totalVideos = serverVideos,
            cachedThumbs = thumbCached,
            cachedVideos = videoCached,
            cachedItems = diskTotal,
            cachedBytes = disk?.bytes ?: 0L,
            targetThumbs = totalItems,
            targetVideos = totalVideos,
            extraThumbs = extraThumbs,
            extraVideos = extraVideos,
        )
    }
    // Rows with an empty cacheFolder sort first, because false orders before true; ties are then
    // ordered by the lowercased label.
    return buckets.sortedWith(
        compareBy(
            { it.cacheFolder.isNotEmpty() },
            { it.label.lowercase() },
        ),
    )
}
