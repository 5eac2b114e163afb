package com.belvavan.backyapp.data

/** Per-folder count of cached thumbnails, photos and videos apart. */
data class OfflineCacheFolderThumbCount(
    val folder: String,
    val photoThumbs: Int,
    val videoThumbs: Int,
) {
    val cachedCount: Int get() = photoThumbs + videoThumbs
}
