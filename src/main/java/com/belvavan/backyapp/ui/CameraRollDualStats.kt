/*
 * Holds paired photo, video and byte counts for the phone's camera roll and for its backed-up
 * copy, plus unbacked and total byte sizes, all zero by default.
 */
package com.belvavan.backyapp.ui

data class CameraRollDualStats(
    val phonePhotos: Int = 0,
    val phoneVideos: Int = 0,
    val phoneBytes: Long = 0L,
    val backedUpPhotos: Int = 0,
    val backedUpVideos: Int = 0,
    val backedUpBytes: Long = 0L,
    val orphanPhotos: Int = 0,
    val orphanVideos: Int = 0,
    val unbackedBytes: Long = 0L,
    val totalFootprintBytes: Long = 0L
)
