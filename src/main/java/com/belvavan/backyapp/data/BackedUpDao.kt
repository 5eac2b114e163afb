package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BackedUpDao {
    @Query("SELECT * FROM backed_up_media ORDER BY backed_up_at DESC")
    suspend fun getAll(): List<BackedUpMedia>

    /**
     * Emits again whenever the table changes, newest first.
     */
    @Query("SELECT * FROM backed_up_media ORDER BY backed_up_at DESC")
    fun observeAll(): Flow<List<BackedUpMedia>>

    /**
     * Returns null when the item was never backed up.
     */
    @Query("SELECT * FROM backed_up_media WHERE media_id = :mediaId")
    suspend fun getByMediaId(mediaId: Long): BackedUpMedia?

    @Query("SELECT EXISTS(SELECT 1 FROM backed_up_media WHERE media_id = :mediaId)")
    suspend fun isBackedUp(mediaId: Long): Boolean

    /**
     * REPLACE overwrites any row clashing on a unique key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(media: BackedUpMedia)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(media: List<BackedUpMedia>)

    @Query("DELETE FROM backed_up_media WHERE server_id = :serverId")
    suspend fun deleteByServerId(serverId: Long)

    @Query("DELETE FROM backed_up_media WHERE media_id = :mediaId")
    suspend fun deleteByMediaId(mediaId: Long)

    @Query("SELECT filename FROM backed_up_media WHERE media_id = :mediaId")
    suspend fun getFilenameByMediaId(mediaId: Long): String?

    @Query("DELETE FROM backed_up_media WHERE filename = :filename")
    suspend fun deleteByFilename(filename: String)

    /**
     * Delete the oldest [maxCount]-excess rows, keeping the most recent ones.
     * Rows are ordered by backed_up_at DESC so the newest items survive.
     */
    @Query("""
        DELETE FROM backed_up_media
        WHERE server_id NOT IN (
            SELECT server_id FROM backed_up_media
            ORDER BY backed_up_at DESC
            LIMIT :maxCount
        )
    """)
    /**
     * A maxCount of 0 deletes every row, while SQLite treats a negative LIMIT as no limit and
     * keeps all. Ties on backed_up_at are cut arbitrarily.
     */
    suspend fun trimToMax(maxCount: Int)

    @Query("DELETE FROM backed_up_media")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM backed_up_media")
    suspend fun count(): Int
}
