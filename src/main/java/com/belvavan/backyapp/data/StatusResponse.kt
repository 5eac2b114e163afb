package com.belvavan.backyapp.data

/**
 * The desktop's /status figures: disk space in bytes, the Backy folder size and the media counts.
 */
data class StatusResponse(
    val diskTotal: Long,
    val diskUsed: Long,
    val diskFree: Long,
    val backyFolderSize: Long,
    val photoCount: Int,
    val videoCount: Int,
)
