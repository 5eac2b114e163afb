package com.belvavan.backyapp.data

internal interface OfflineCacheQueueDao {
    fun enqueueIfAbsent(entry: OfflineCacheQueueEntity): Long

    /**
     * Returns null when nothing is queued; rows are keyed by folder and filename.
     */
    fun peek(): OfflineCacheQueueEntity?

    fun get(folder: String, filename: String): OfflineCacheQueueEntity?

    fun bumpAttempts(folder: String, filename: String)

    fun delete(folder: String, filename: String)

    fun size(): Int

    fun deleteAll()
}
