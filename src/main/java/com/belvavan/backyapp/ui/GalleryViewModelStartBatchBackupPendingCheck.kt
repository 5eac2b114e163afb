/*
 * Reports whether any backupable item is still pending, asking the failure tracker about each item
 * with the combined backed-up, in-flight and this-run ids; an empty list gives false.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MediaItem
import com.belvavan.backyapp.data.PermanentUploadFailures

internal class GalleryViewModelStartBatchBackupPendingCheck(
    private val backedUpThisRun: Set<Long>,
    private val failureTracker: PermanentUploadFailures
) {

    // True while any item still needs a backup attempt.
    suspend operator fun invoke(
        backupableItems: List<MediaItem>,
        backedUpIds: Set<Long>,
        inFlightIds: Set<Long>,
        uploadErrors: Map<Long, String>
    ) = backupableItems.any {
        failureTracker.pending(
            it.id,
            backedUpIds + inFlightIds + backedUpThisRun
        )
    }

}
