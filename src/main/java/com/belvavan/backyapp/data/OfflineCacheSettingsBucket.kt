package com.belvavan.backyapp.data

/**
 * One row of the offline-cache settings: a desktop folder ([cacheFolder], "" for Camera Roll),
 * what the desktop holds, what is cached on the phone and what the prefetch aims for.
 */
data class OfflineCacheSettingsBucket(
    val cacheFolder: String,
    val label: String,
    val memoryFolderId: String?,
    val totalItems: Int,
    val totalVideos: Int,
    val cachedThumbs: Int,
    val cachedVideos: Int,
    val cachedItems: Int,
    val cachedBytes: Long,
    val targetThumbs: Int,
    val targetVideos: Int,
    val extraThumbs: Int,
    val extraVideos: Int,
)
