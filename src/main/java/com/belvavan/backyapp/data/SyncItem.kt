package com.belvavan.backyapp.data

/**
 * One row of the desktop's /sync list. Missing fields default to 0 or "" when parsed.
 */
data class SyncItem(
    val id: Long,
    val filename: String,
    val originalName: String,
    val receivedAt: Long,         // Unix timestamp seconds when the desktop received it
    val mediaId: Long,            // MediaStore _ID sent at upload time
    val originalDateAdded: Long,  // DATE_ADDED unix seconds from MediaStore at backup time
    val durationMs: Long,         // Duration in milliseconds; 0 for photos
)
