/*
 * Refreshes server folders on connect unless the device was marked dropped or folders other than
 * "default" are already loaded.
 */
package com.belvavan.backyapp.ui

import android.content.Context

internal suspend fun GalleryViewModel.refreshServerFoldersOnConnect(desktopUrl: String) {
    val droppedPrefs = context.getSharedPreferences(
        "backy_device_was_dropped",
        Context.MODE_PRIVATE
    )
    if (droppedPrefs.getBoolean("dropped", false)) return

    if (_serverFolders.value.any { it.name != "default" }) return

    refreshServerFolders(desktopUrl)
}
