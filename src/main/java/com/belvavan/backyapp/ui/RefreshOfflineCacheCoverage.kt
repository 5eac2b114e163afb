/*
 * Recomputes camera-roll orphan cache coverage and publishes it to its state.
 */
package com.belvavan.backyapp.ui

suspend fun GalleryViewModel.refreshOfflineCacheCameraRollOrphanCoverage() {
    _offlineCacheCameraRollOrphanCoverage.value = countCameraRollOrphanCacheCoverage()
}
