/*
 * Renames a global face person through the backup repository, then reloads clusters on success or
 * restores the caller's earlier list on failure, reporting the outcome through onComplete.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.FaceCluster

internal suspend fun GalleryViewModel.applyGlobalFaceName(
    desktopUrl: String,
    globalPersonId: Long,
    nextName: String,
    onComplete: (Boolean) -> Unit,
    previous: List<FaceCluster>,
) {
    val result = backupRepository.setGlobalFaceName(
        desktopUrl,
        globalPersonId,
        nextName,
    )
    if (result.isSuccess) {
        loadGlobalFaceClusters(desktopUrl)
        onComplete(true)
    } else {
        // No reload happens on failure, so the list is set back to the snapshot the caller passed
        // in.
        _globalFaceClusters.value = previous
        onComplete(false)
    }
}
