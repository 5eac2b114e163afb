package com.belvavan.backyapp.data

// Album and filename of a media item that faces were found in.
// originalName and receivedAtUnix default to "" / 0 when not known.
data class FaceMediaRef(
    val albumId: String,
    val filename: String,
    // Internal id; defaults to 0.
    val id: Long = 0L,
    val mediaId: Long = 0L,
    // Original device display title.
    val originalName: String = "",
    // Received timestamp.
    val receivedAtUnix: Long = 0L,
    // Original date the media was added; 0 when unknown.
    val originalDateAdded: Long = 0L,
    // Duration in ms; 0 for photos and when unknown.
    val durationMs: Long = 0L,
)
