/*
 * Wraps model.refreshDriveThumbnailCount as a suspend task that takes only the view model.
 */
package com.belvavan.backyapp.ui

internal suspend fun refreshDriveThumbnailCountTask(model: GalleryViewModel) {
    model.refreshDriveThumbnailCount()
}
