/*
 * Describes one upload's outcome; serverId defaults to 0 and permanentFailure to false.
 */
package com.belvavan.backyapp.data

data class UploadResult(
    val success: Boolean,
    val filename: String?,
    val error: String?,
    val serverId: Long = 0L,
    val permanentFailure: Boolean = false
)
