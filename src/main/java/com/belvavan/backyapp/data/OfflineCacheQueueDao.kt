/*
 * Room access to a persistent queue of files waiting to be cached, holding one row per folder and
 * filename. Rows are added without duplicates, and peek reads the oldest one. bumpAttempts raises
 * one row's attempts count, while delete and deleteAll remove rows.
 */
package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OfflineCacheQueueDao {
    /**
     * IGNORE keeps the row already queued for that folder and filename; -1 is returned then.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun enqueueIfAbsent(entry: OfflineCacheQueueEntity): Long

    /**
     * Returns null when the queue is empty. Rows with equal enqueuedAtMs come back in no fixed
     * order.
     */
    @Query("SELECT * FROM offline_cache_queue ORDER BY enqueuedAtMs ASC LIMIT 1")
    fun peek(): OfflineCacheQueueEntity?

    @Query("SELECT * FROM offline_cache_queue WHERE folder = :folder AND filename = :filename LIMIT 1")
    fun get(folder: String, filename: String): OfflineCacheQueueEntity?

    @Query("UPDATE offline_cache_queue SET attempts = attempts + 1 WHERE folder = :folder AND filename = :filename")
    fun bumpAttempts(folder: String, filename: String)

    @Query("DELETE FROM offline_cache_queue WHERE folder = :folder AND filename = :filename")
    fun delete(folder: String, filename: String)

    @Query("SELECT COUNT(*) FROM offline_cache_queue")
    fun size(): Int

    @Query("DELETE FROM offline_cache_queue")
    fun deleteAll()
}
