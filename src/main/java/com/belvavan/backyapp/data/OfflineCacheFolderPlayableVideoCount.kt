package com.belvavan.backyapp.data

/** Per-folder count of cached videos that can be played. */
data class OfflineCacheFolderPlayableVideoCount(
    val folder: String,
    val playableVideoCount: Int,
) {
    val cachedCount: Int get() = playableVideoCount
}
