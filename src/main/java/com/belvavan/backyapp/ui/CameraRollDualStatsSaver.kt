package com.belvavan.backyapp.ui

/** Publishes and caches the latest camera roll dual stats. */
class CameraRollDualStatsSaver(
    private val model: GalleryViewModel,
) : suspend (CameraRollDualStats?) -> Unit {
    override suspend operator fun invoke(value: CameraRollDualStats?) {
        // Null is published and cached too; the UI value updates before caching.
        model._cameraRollDualStats.value = value
        model.saveCachedCameraRollDualStats(value)
    }
}
