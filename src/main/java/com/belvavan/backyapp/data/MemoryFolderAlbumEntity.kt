package com.belvavan.backyapp.data

import androidx.room.Entity

/**
 * Links an album (a desktop folder name) to a memory folder. Keyed by both, so an album sits in a
 * folder at most once; addedAt is in unix seconds.
 */
@Entity(tableName = "memory_folder_albums", primaryKeys = ["folderId", "albumName"])
data class MemoryFolderAlbumEntity(
    val folderId: String,
    val albumName: String,
    val addedAt: Long,
)
