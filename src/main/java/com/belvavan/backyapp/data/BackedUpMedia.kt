package com.belvavan.backyapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Tracks a media item that has been successfully backed up to the desktop server.
 * [serverId] is the id returned by the server.
 * [mediaId] is the Android MediaStore _ID at backup time.
 */
@Entity(tableName = "backed_up_media")
data class BackedUpMedia(
    @PrimaryKey val serverId: Long,       // server _id
    val mediaId: Long,        // MediaStore _ID at backup time
    val desktopUrl: String,
    val filename: String,
    val backedUpAt: Long,     // Unix timestamp milliseconds
    val originalDateAdded: Long = 0L,  // DATE_ADDED unix seconds from MediaStore at backup time
    val durationMs: Long = 0L  // Duration in milliseconds; 0 for photos
)
