package com.belvavan.backyapp.data

/**
 * A 0 originalDateAdded or durationMs can mean the value was never supplied, since both default to
 * 0.
 */
data class BackedUpPageItem(
    val id: Long = 0L,
    val mediaId: Long,
    val filename: String,         // Full filename with extension
    val originalName: String,     // Original filename the user uploaded
    val receivedAtUnix: Long,     // Unix timestamp seconds when server received it
    val originalDateAdded: Long = 0L,  // DATE_ADDED unix seconds from MediaStore at backup time
    val durationMs: Long = 0L,         // Duration in milliseconds; 0 for photos
    val folder: String? = null         // Server-relative folder path; may be null
)
