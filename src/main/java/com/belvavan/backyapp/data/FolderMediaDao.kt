/*
 * Room queries over cached server media, keyed by folder and serverId. Reads return newest first
 * by dateForSorting, either for one folder or across all folders, and page by limit and offset
 * with matching counts.
 */
package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FolderMediaDao {

    /**
     * REPLACE lets a re-fetched item overwrite its cached row instead of failing on the key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<FolderMediaItem>)

    @Query("DELETE FROM folder_media WHERE folder = :folder")
    suspend fun deleteByFolder(folder: String)

    /**
     * With limit 50, page 3 uses offset 100; ties in dateForSorting have no set order between
     * pages.
     */
    @Query("SELECT * FROM folder_media WHERE folder = :folder ORDER BY dateForSorting DESC LIMIT :limit OFFSET :offset")
    suspend fun getPage(folder: String, limit: Int, offset: Int): List<FolderMediaItem>

    @Query("SELECT COUNT(*) FROM folder_media WHERE folder = :folder")
    suspend fun getCount(folder: String): Int

    @Query("SELECT * FROM folder_media WHERE folder = :folder ORDER BY dateForSorting DESC LIMIT 1")
    suspend fun getFirstItem(folder: String): FolderMediaItem?

    @Query("SELECT DISTINCT folder FROM folder_media")
    suspend fun getFolderNames(): List<String>

    @Query("SELECT * FROM folder_media ORDER BY dateForSorting DESC LIMIT :limit OFFSET :offset")
    suspend fun getGlobalPage(limit: Int, offset: Int): List<FolderMediaItem>

    @Query("SELECT COUNT(*) FROM folder_media")
    suspend fun getGlobalCount(): Int
}
