package com.belvavan.backyapp.data

/**
 * A picture as the face grid draws it: where to load it from ([uri]), when it was taken and added
 * (epoch seconds), its size in pixels and its album (bucket). Unknown values are 0 or "".
 */
data class PhotoEntity(
    val id: Long,
    val uri: String,
    val dateTaken: Long,
    val dateAdded: Long,
    val width: Int,
    val height: Int,
    val bucketId: String,
    val bucketName: String,
)
