package com.belvavan.backyapp.ui

import android.content.Context
import com.belvavan.backyapp.data.DeviceIdManager

/**
 * Re-registers this install as a new device: wipes the local offline
 * cache, regenerates the device ID, clears the dropped flag and restarts
 * discovery.
 */
internal suspend fun GalleryViewModel.registerAsNewDeviceBody() {
    offlineCacheRepository.deleteAll()
    DeviceIdManager.regenerate(context)
    context.getSharedPreferences("backy_device_was_dropped", Context.MODE_PRIVATE)
        .edit().putBoolean("dropped", false).apply()
    // The persisted flag and the in-memory value are both reset, so the dropped state does not
    // come back.
    _deviceWasDropped.value = false
    // Restart last, so discovery uses the new ID.
    restartDiscovery()
}
