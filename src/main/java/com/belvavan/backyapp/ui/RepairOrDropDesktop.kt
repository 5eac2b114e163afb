package com.belvavan.backyapp.ui

import android.content.Context
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.discovery.DiscoveredServer

/**
 * Returns whatever tryRepairOrDrop reports for this desktop's URL.
 */
suspend fun GalleryViewModel.repairOrDropDesktop(desktop: DiscoveredServer): Boolean =
    tryRepairOrDrop(desktop.url())

/**
 * Marks this phone dropped, unless it is already, so the snackbar offering to register anew or
 * restore shows; the flag is kept across restarts. Runs on the main thread.
 */
internal fun showDeviceDroppedSnackbarIfNeeded(model: GalleryViewModel) {
    if (model._deviceWasDropped.value) return
    // A 410 judged before "Register as new device" and handled after it does not drop the new id.
    if (model.backupRepository.droppedDeviceId != DeviceIdManager.getOrCreateDeviceId(model.context)) return
    model.context.getSharedPreferences("backy_device_was_dropped", Context.MODE_PRIVATE)
        .edit().putBoolean("dropped", true).apply()
    model._deviceWasDropped.value = true
}
