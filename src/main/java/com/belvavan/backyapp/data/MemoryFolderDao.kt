/*
 * Room queries for the memory_folders table and its memory_folder_albums link rows. Reads come
 * either as one-shot suspend lists or as Flows that re-emit when the tables change. Writes cover
 * whole-snapshot replacement, single-row edits and bulk deletes by id or album name. Folder rows
 * and link rows are always written through separate queries.
 */
package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryFolderDao {

    /**
     * Rows are ordered by sortOrder, and ties are broken by case-insensitive title, so 'apple'
     * sorts before 'Banana'; getAllFoldersSync returns the same order once.
     */
    @Query("SELECT * FROM memory_folders ORDER BY sortOrder, title COLLATE NOCASE")
    fun observeFolders(): Flow<List<MemoryFolderEntity>>

    @Query("SELECT * FROM memory_folders ORDER BY sortOrder, title COLLATE NOCASE")
    suspend fun getAllFoldersSync(): List<MemoryFolderEntity>

    @Query("SELECT * FROM memory_folders WHERE id = :id LIMIT 1")
    suspend fun getFolderById(id: String): MemoryFolderEntity?

    @Query("SELECT * FROM memory_folder_albums")
    fun observeFolderAlbums(): Flow<List<MemoryFolderAlbumEntity>>

    /**
     * REPLACE deletes and reinserts any row whose primary key already exists, so an existing
     * folder id is overwritten in full rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFolders(items: List<MemoryFolderEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFolderAlbums(items: List<MemoryFolderAlbumEntity>)

    @Query("DELETE FROM memory_folders")
    suspend fun clearFolders()

    @Query("DELETE FROM memory_folder_albums")
    suspend fun clearFolderAlbums()

    /**
     * Runs as one transaction, so Flow observers never see the emptied tables. Links are cleared
     * before folders, and folders are inserted before links, so link rows never exist without
     * their folders during the swap.
     */
    @Transaction
    suspend fun replaceSnapshot(
        folders: List<MemoryFolderEntity>,
        links: List<MemoryFolderAlbumEntity>,
    ) {
        clearFolderAlbums()
        clearFolders()
        upsertFolders(folders)
        upsertFolderAlbums(links)
    }

    @Query(
        "UPDATE memory_folders SET title = :title, updatedAt = :updatedAt WHERE id = :id",
    )
    /**
     * Only title and updatedAt change; an unknown id updates zero rows and raises no error.
     */
    suspend fun updateFolderTitle(id: String, title: String, updatedAt: Long)

    @Query("DELETE FROM memory_folder_albums WHERE folderId = :folderId AND albumName = :albumName")
    suspend fun deleteFolderAlbumLink(folderId: String, albumName: String)

    @Query("DELETE FROM memory_folder_albums WHERE albumName = :albumName")
    suspend fun deleteAlbumFromAllFolders(albumName: String)

    @Query("DELETE FROM memory_folder_albums WHERE folderId IN (:folderIds)")
    suspend fun deleteFolderAlbumsByFolderIds(folderIds: List<String>)

    @Query("DELETE FROM memory_folder_albums WHERE folderId = :folderId")
    suspend fun deleteAllAlbumsInFolder(folderId: String)

    @Query("DELETE FROM memory_folders WHERE id = :folderId")
    suspend fun deleteFolderById(folderId: String)

    @Query("DELETE FROM memory_folders WHERE id IN (:folderIds)")
    suspend fun deleteFoldersByIds(folderIds: List<String>)

    /**
     * Deletes every link whose album is not in the list; with an empty list, NOT IN () matches
     * every row, so all links are removed.
     */
    @Query("DELETE FROM memory_folder_albums WHERE albumName NOT IN (:validAlbumNames)")
    suspend fun pruneAlbumLinks(validAlbumNames: List<String>)

    @Query("SELECT COUNT(*) FROM memory_folders WHERE id = :id")
    suspend fun countByFolderId(id: String): Int

    @Query("SELECT * FROM memory_folder_albums WHERE folderId IN (:folderIds)")
    suspend fun getFolderAlbumsByFolderIds(folderIds: List<String>): List<MemoryFolderAlbumEntity>

    /**
     * Returns -1 on an empty table, so MAX + 1 gives 0 for the first folder and 3 when the highest
     * sortOrder is 2.
     */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM memory_folders")
    suspend fun maxSortOrder(): Int
}
