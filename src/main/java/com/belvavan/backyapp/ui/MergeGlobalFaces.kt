/*
 * Asks the backup repository to merge two global persons on the desktop, then reloads face
 * clusters and reports true, or reports false on failure.
 */
package com.belvavan.backyapp.ui

suspend fun GalleryViewModel.mergeGlobalFaces(
    desktopUrl: String,
    globalPersonIdA: Long,
    globalPersonIdB: Long,
    onComplete: (Boolean) -> Unit
) {
    backupRepository.mergeGlobalFaces(desktopUrl, globalPersonIdA, globalPersonIdB)
        .onSuccess {
            loadGlobalFaceClusters(desktopUrl)
            onComplete(true)
        }
        .onFailure { onComplete(false) }
}
