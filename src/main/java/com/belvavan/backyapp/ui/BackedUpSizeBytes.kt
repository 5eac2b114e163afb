/*
 * Totals the byte sizes of camera roll items already backed up or awaiting upload.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MediaItem

internal suspend fun GalleryViewModel.backedUpSizeBytes(
    cameraRollItems: List<MediaItem>,
    backedUpIds: Set<Long>,
    pendingUploadMediaIds: Set<Long>
): Long {
    // Pending uploads count as backed up already.
    val backedUpIdsSet = backedUpIds + pendingUploadMediaIds
    return cameraRollItems
        .filter { it.id in backedUpIdsSet }
        .sumOf { it.sizeBytes }
}
