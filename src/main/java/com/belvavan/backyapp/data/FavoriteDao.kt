/*
 * Room access to the favorites table: a live stream of all rows, point lookups, and deletes by
 * file, by folder or for the whole table. Inserts ignore rows whose folder and filename already
 * exist.
 */
package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites")
    fun observeAll(): Flow<List<Favorite>>

    /**
     * Yields 0 or 1, since folder and filename form the primary key.
     */
    @Query("SELECT COUNT(*) FROM favorites WHERE folder = :folder AND filename = :filename")
    suspend fun countFavorite(folder: String, filename: String): Int

    /**
     * On a duplicate the stored row stays, so its first addedAt is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(favorite: Favorite)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(favorites: List<Favorite>)

    @Query("DELETE FROM favorites WHERE folder = :folder AND filename = :filename")
    suspend fun delete(folder: String, filename: String)

    @Query("SELECT * FROM favorites WHERE folder = :folder")
    suspend fun getByFolder(folder: String): List<Favorite>

    @Query("DELETE FROM favorites WHERE folder = :folder")
    suspend fun deleteByFolder(folder: String)

    @Query("DELETE FROM favorites")
    suspend fun deleteAll()
}
