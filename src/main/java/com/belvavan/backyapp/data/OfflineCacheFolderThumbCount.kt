package com.belvavan.backyapp.data

/** Per-folder count of cached thumbnails. */
data class OfflineCacheFolderThumbCount(
    val folder: String,
    val cachedCount: Int,
)
