package com.belvavan.backyapp.data

import android.net.Uri

/**
 * One image or video of the device's camera roll, as MediaStore lists it.
 * [dateAdded] is MediaStore's DATE_ADDED in unix seconds; [duration] is in milliseconds and 0 for
 * photos; [width] and [height] are null when MediaStore does not know them.
 */
data class MediaItem(
    val id: Long,                 // MediaStore _ID
    val uri: Uri,                 // content:// URI of the item
    val displayName: String,
    val dateAdded: Long,
    val mimeType: String,
    val isVideo: Boolean,
    val duration: Long = 0L,
    val sizeBytes: Long = 0L,
    val width: Int? = null,
    val height: Int? = null,
)
