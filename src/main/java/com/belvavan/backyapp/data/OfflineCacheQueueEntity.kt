package com.belvavan.backyapp.data

import androidx.room.Entity

/** Queue row for a file waiting to be cached. */
@Entity(tableName = "offline_cache_queue", primaryKeys = ["folder", "filename"])
data class OfflineCacheQueueEntity(
    val folder: String,
    val filename: String,
    val mediaType: String,
    val attempts: Int = 0,
    val enqueuedAtMs: Long,
)
