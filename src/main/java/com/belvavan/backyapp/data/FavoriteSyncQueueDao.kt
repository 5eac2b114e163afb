/*
 * Room access to queued favorite operations, read oldest first and cleared by row id, by file or
 * all at once.
 */
package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FavoriteSyncQueueDao {
    @Insert
    suspend fun insert(row: FavoriteSyncQueueEntity): Long

    /**
     * Oldest first by createdAt, so queued adds and removes come back in the order they were made.
     */
    @Query("SELECT * FROM favorite_sync_queue ORDER BY createdAt ASC")
    suspend fun getAllOrdered(): List<FavoriteSyncQueueEntity>

    /**
     * Returns a list because one file can have several queued rows.
     */
    @Query("SELECT * FROM favorite_sync_queue WHERE folder = :folder AND filename = :filename")
    suspend fun getFor(folder: String, filename: String): List<FavoriteSyncQueueEntity>

    @Query("DELETE FROM favorite_sync_queue WHERE folder = :folder AND filename = :filename")
    suspend fun deleteFor(folder: String, filename: String)

    @Query("DELETE FROM favorite_sync_queue WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM favorite_sync_queue")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM favorite_sync_queue")
    suspend fun count(): Int
}
