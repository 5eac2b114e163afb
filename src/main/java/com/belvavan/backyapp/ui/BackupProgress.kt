package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.BackedUpMedia
import com.belvavan.backyapp.data.MediaItem

/**
 * Returns the number of camera roll items not yet backed up, paired with the total count
 * (camera roll items plus backed-up media missing from the camera roll).
 */
internal suspend fun GalleryViewModel.computeBackupProgress(
    cameraRollItems: List<MediaItem>,
    backedUpIds: Set<Long>,
    pendingUploadMediaIds: Set<Long>,
    backedUpMedia: List<BackedUpMedia>,
    extraBackedUpMedia: List<BackedUpMedia>
): Pair<Int, Int> {
    val backedUpIdsSet = backedUpIds + pendingUploadMediaIds
    val cameraRollIds = cameraRollItems.map { it.id }.toSet()
    // Pending uploads count as backed up here too.
    val notBackedUpCount = cameraRollItems.count { it.id !in backedUpIdsSet }
    // Backed-up media whose ids are not in the camera roll, counted once per filename
    val orphanCount = (backedUpMedia.filter { it.mediaId !in cameraRollIds } +
        extraBackedUpMedia.filter { it.mediaId !in cameraRollIds })
        .distinctBy { it.filename }
        .size
    // For example, 10 camera roll items with 3 not backed up, plus 2 orphan filenames, gives (3,
    // 12).
    return notBackedUpCount to cameraRollItems.size + orphanCount
}
