package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

/**
 * PC batch backup transitions:
 * • Every discovery change → refresh failure cache.
 * • PC lost while backup running → pause.
 * • PC present, play pref set and not running → start.
 */
class DesktopForBatchBackupHandler(
    private val model: GalleryViewModel,
) : suspend (DiscoveredServer?) -> Unit {
    override suspend operator fun invoke(desktop: DiscoveredServer?) {
        // Runs before the branch, so the failure cache refreshes on every emission, even when
        // neither pause nor start applies.
        model.refreshPermanentUploadFailures()
        when {
            desktop == null -> {
                if (model._batchBackupRunning.value) {
                    model.pauseBatchBackupDueToOffline()
                }
            }
            // Reached only with a desktop present; a running backup is never restarted.
            model.batchBackupPlayPreference && !model._batchBackupRunning.value ->
                model.startBatchBackup()
        }
    }
}
