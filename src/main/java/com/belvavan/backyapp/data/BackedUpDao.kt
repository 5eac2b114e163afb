package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BackedUpDao {
    @Query("SELECT * FROM backed_up_media ORDER BY backedUpAt DESC")
    suspend fun getAll(): List<BackedUpMedia>

    /**
     * Emits again whenever the table changes, newest first.
     */
    @Query("SELECT * FROM backed_up_media ORDER BY backedUpAt DESC")
    fun observeAll(): Flow<List<BackedUpMedia>>

    /**
     * Returns null when the item was never backed up.
     */
    @Query("SELECT * FROM backed_up_media WHERE mediaId = :mediaId LIMIT 1")
    suspend fun getByMediaId(mediaId: Long): BackedUpMedia?

    /**
     * Returns null, not false, when no row exists.
     */
    @Query("SELECT 1 FROM backed_up_media WHERE mediaId = :mediaId LIMIT 1")
    suspend fun isBackedUp(mediaId: Long): Boolean?

    /**
     * REPLACE overwrites any row clashing on a unique key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(media: BackedUpMedia)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(media: List<BackedUpMedia>)

    @Query("DELETE FROM backed_up_media WHERE serverId = :serverId")
    suspend fun deleteByServerId(serverId: Long)

    @Query("DELETE FROM backed_up_media WHERE mediaId = :mediaId")
    suspend fun deleteByMediaId(mediaId: Long)

    @Query("SELECT filename FROM backed_up_media WHERE mediaId = :mediaId LIMIT 1")
    suspend fun getFilenameByMediaId(mediaId: Long): String?

    @Query("DELETE FROM backed_up_media WHERE filename = :filename")
    suspend fun deleteByFilename(filename: String)

    /**
     * Delete the oldest [maxCount]-excess rows, keeping the most recent ones.
     * Rows older than the one at position maxCount (newest first) go; ties with it are kept, and
     * with maxCount rows or fewer nothing is deleted.
     */
    @Query("""
        DELETE FROM backed_up_media WHERE backedUpAt < (
            SELECT backedUpAt FROM backed_up_media ORDER BY backedUpAt DESC LIMIT 1 OFFSET :maxCount
        )
    """)
    suspend fun trimToMax(maxCount: Int)

    @Query("DELETE FROM backed_up_media")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM backed_up_media")
    suspend fun count(): Int
}
