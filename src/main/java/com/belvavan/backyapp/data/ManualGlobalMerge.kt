/*
 * Links two global person ids with their thumbnails and timestamps; text fields default to empty.
 */
package com.belvavan.backyapp.data

data class ManualGlobalMerge(
    val id: Long,
    val globalPersonIdA: Long,
    val globalPersonIdB: Long,
    val thumbnailUrlA: String = "",
    val thumbnailUrlB: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
)
