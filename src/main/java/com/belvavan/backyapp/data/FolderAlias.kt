/*
 * Room row that gives a folder a display name, with a pending-sync flag and an update time.
 */
package com.belvavan.backyapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folder_aliases")
data class FolderAlias(
    @PrimaryKey val folder: String,
    val displayName: String,
    val pendingSync: Boolean,
    val updatedAt: Long
)
