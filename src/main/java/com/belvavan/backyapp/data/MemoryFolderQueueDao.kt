package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MemoryFolderQueueDao {
    @Insert
    suspend fun insert(row: MemoryFolderQueueEntity): Long

    /**
     * Ascending id replays the operations in the order they were inserted, so a create is returned
     * before a later rename of the same folder.
     */
    @Query("SELECT * FROM memory_folder_queue ORDER BY id ASC")
    suspend fun getAllOrdered(): List<MemoryFolderQueueEntity>

    @Query("DELETE FROM memory_folder_queue WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM memory_folder_queue WHERE folderId = :folderId")
    suspend fun deleteAllForFolderId(folderId: String)

    @Query("DELETE FROM memory_folder_queue WHERE folderId IN (:folderIds)")
    suspend fun deleteAllForFolderIds(folderIds: List<String>)

    @Query("DELETE FROM memory_folder_queue")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM memory_folder_queue")
    suspend fun count(): Int

    /**
     * Changes the title of one queued row in place; passing null clears it.
     */
    @Query("UPDATE memory_folder_queue SET title = :title WHERE id = :rowId")
    suspend fun updateRowTitle(rowId: Long, title: String?)
}
