/*
 * Room row caching one server media item, keyed by folder and serverId together.
 */
package com.belvavan.backyapp.data

import androidx.room.Entity

@Entity(tableName = "folder_media", primaryKeys = ["folder", "serverId"])
data class FolderMediaItem(
    val folder: String,
    val serverId: Long,
    val filename: String,
    val desktopUrl: String,
    val dateForSorting: Long,
    val durationMs: Long = 0L
)
