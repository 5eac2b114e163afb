package com.belvavan.backyapp.ui

// Re-checks camera-roll orphan coverage in the offline cache.
internal suspend fun refreshOrphanCoverage(model: GalleryViewModel, unit: Unit) {
    // The Unit argument is ignored; each call simply triggers a fresh re-check.
    model.refreshOfflineCacheCameraRollOrphanCoverage()
}
