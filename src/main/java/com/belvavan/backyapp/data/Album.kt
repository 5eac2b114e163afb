/*
 * Immutable album summary with optional cover, media counts, and size defaulting to zero bytes.
 */
package com.belvavan.backyapp.data

import android.net.Uri

data class Album(
    val id: String,
    val name: String,
    val coverUri: Uri?,
    val itemCount: Int,
    val imageCount: Int,
    val videoCount: Int,
    val sizeBytes: Long = 0L
)
