package com.belvavan.backyapp.ui

import android.content.Context

import com.belvavan.backyapp.data.DeviceIdManager

/**
 * Restores [id] as this phone's device id, asking the desktop to repair it, and clears the dropped flag.
 */
internal suspend fun GalleryViewModel.repairAndRestoreDeviceId(desktopUrl: String?, id: String) {
    val repaired = if (desktopUrl != null) {
        backupRepository.callRepair(desktopUrl, id).isSuccess
    } else {
        false
    }
    // The id stays pending unless the repair call succeeds; with no desktop URL, no repair is
    // attempted.
    pendingRepairDeviceId = if (repaired) null else id
    DeviceIdManager.setDeviceId(context, id)
    context.getSharedPreferences("backy_device_was_dropped", Context.MODE_PRIVATE)
        .edit().putBoolean("dropped", false).apply()
    _deviceWasDropped.value = false
    refreshConnection()
}
