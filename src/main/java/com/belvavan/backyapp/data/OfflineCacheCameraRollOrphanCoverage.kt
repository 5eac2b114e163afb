package com.belvavan.backyapp.data

/**
 * Orphan `@CameraRoll` offline thumbs by kind, plus playable video count.
 */
data class OfflineCacheCameraRollOrphanCoverage(
    val photoThumbs: Int = 0,
    val videoThumbs: Int = 0,
    val playableVideoCount: Int = 0,
) {
    /**
     * Counts thumbs only. playableVideoCount is kept separate and never added in.
     */
    val thumbCount: Int get() = photoThumbs + videoThumbs
}
