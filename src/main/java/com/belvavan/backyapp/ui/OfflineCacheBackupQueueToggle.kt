package com.belvavan.backyapp.ui

/** Starts or stops the offline cache backup queue drain. */
class OfflineCacheBackupQueueToggle(
    private val model: GalleryViewModel,
) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(enabled: Boolean) {
        if (enabled) {
            model.startOfflineCacheBackupQueueDrain()
        } else {
            // Clears the reference after cancelling; disabling with no job is a no-op.
            model.offlineCacheBackupQueueJob?.cancel()
            model.offlineCacheBackupQueueJob = null
        }
    }
}
