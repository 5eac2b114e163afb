/*
 * Carries total, used and free storage, plus folder size and media counts that default to zero.
 */
package com.belvavan.backyapp.ui

data class DiskSpace(
    val total: Long,
    val used: Long,
    val free: Long,
    val backyFolderSize: Long = 0L,
    val photoCount: Int = 0,
    val videoCount: Int = 0
)
