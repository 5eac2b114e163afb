/*
 * A folder row keyed by a string id, with an optional parentId, a display sortOrder and an
 * updatedAt timestamp.
 */
package com.belvavan.backyapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "memory_folders")
data class MemoryFolderEntity(
    @PrimaryKey val id: String,
    val title: String,
    val parentId: String? = null,
    val createdBy: String = "desktop",
    val sortOrder: Int,
    val updatedAt: Long,
)
