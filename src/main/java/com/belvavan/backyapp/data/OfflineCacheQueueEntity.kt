package com.belvavan.backyapp.data

/** Queue row for a file waiting to be cached. */
internal data class OfflineCacheQueueEntity(
    val folder: String,
    val filename: String,
    val mediaType: String,
    val attempts: Int = 0,
    val createdAt: Long,
)
