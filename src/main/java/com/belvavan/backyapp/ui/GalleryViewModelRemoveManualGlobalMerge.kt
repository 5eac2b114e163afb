/*
 * Asks the repository to remove the manual merge between two global person ids on one desktop,
 * then reports the outcome through onComplete with true or false.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.BackupRepository

/**
 * Calls [BackupRepository.removeManualGlobalMerge] and reloads appropriate state.
 */
internal class GalleryViewModelRemoveManualGlobalMerge(
    private val model: GalleryViewModel,
    private val desktopUrl: String,
    private val globalPersonIdA: Long,
    private val globalPersonIdB: Long,
    private val onComplete: (success: Boolean) -> Unit,
) {
    suspend fun execute() {
        val result = model.backupRepository.removeManualGlobalMerge(
            desktopUrl = desktopUrl,
            globalPersonIdA = globalPersonIdA,
            globalPersonIdB = globalPersonIdB,
        )
        if (result.isSuccess) {
            // Both reloads are requested before onComplete(true). On failure neither list is
            // reloaded and the caller only sees false.
            model.loadManualGlobalMerges(desktopUrl)
            // Reload the global face clusters for this desktop
            model.loadGlobalFaceClusters(desktopUrl)
            onComplete(true)
        } else {
            onComplete(false)
        }
    }
}
