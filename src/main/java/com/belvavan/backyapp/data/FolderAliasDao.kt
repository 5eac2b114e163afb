/*
 * Room access to folder aliases: a live Flow of all rows, one-shot reads of all rows or only
 * pending-sync rows, and keyed writes and deletes.
 */
package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderAliasDao {

    @Query("SELECT * FROM folder_aliases")
    fun observeAll(): Flow<List<FolderAlias>>

    @Query("SELECT * FROM folder_aliases")
    suspend fun getAll(): List<FolderAlias>

    @Query("SELECT * FROM folder_aliases WHERE pendingSync = 1")
    suspend fun getPendingSync(): List<FolderAlias>

    /**
     * REPLACE overwrites any row with the same folder key, so one call serves both insert and
     * edit.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(alias: FolderAlias)

    @Query("DELETE FROM folder_aliases WHERE folder = :folder")
    suspend fun delete(folder: String)

    @Query("DELETE FROM folder_aliases")
    suspend fun deleteAll()
}
