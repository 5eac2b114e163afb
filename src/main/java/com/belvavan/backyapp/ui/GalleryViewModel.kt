package com.belvavan.backyapp.ui

/** Server-side totals (backed up + orphan) as (all items, videos). */
fun CameraRollDualStats.serverOfflineCacheTotals(): Pair<Int, Int> {
    val photos = backedUpPhotos + orphanPhotos
    val videos = backedUpVideos + orphanVideos
    // Videos are counted in both values: 7 photos and 2 videos give (9, 2).
    return (photos + videos) to videos
}

fun CameraRollDualStats.offlineCacheItemTarget(): Int =
    orphanPhotos + orphanVideos

fun CameraRollDualStats.offlineCacheVideoTarget(): Int =
    orphanVideos
