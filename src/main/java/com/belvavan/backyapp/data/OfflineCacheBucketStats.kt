package com.belvavan.backyapp.data

/** Cached bytes + file counts by folder bucket. */
data class OfflineCacheBucketStats(
    val folder: String,
    val photoCount: Int,
    val videoCount: Int,
    val bytes: Long,
)
