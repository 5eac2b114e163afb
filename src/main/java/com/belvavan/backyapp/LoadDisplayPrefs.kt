/*
 * Copies seven display and background settings from SharedPreferences into Compose state holders.
 * Each key that was never saved falls back to the fixed default written beside it.
 */
package com.belvavan.backyapp

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// Reloads the display preferences unless the settings screen is open.
internal fun loadDisplayPrefs(prefs: SharedPreferences, showSettings: MutableState<Boolean>, showCleanupPopup: MutableState<Boolean>, showThroughputMeter: MutableState<Boolean>, showConnectionQuality: MutableState<Boolean>, showFeedCameraRoll: MutableState<Boolean>, showFeedMemoryAlbums: MutableState<Boolean>, limitBackgroundUsage: MutableState<Boolean>, backgroundIdleCutoffMin: MutableState<Int>) {
    // Skipped while the settings screen is shown, so values being edited there are not overwritten
    // by the stored ones.
    if (!showSettings.value) {
        showCleanupPopup.value = prefs.getBoolean("show_cleanup_popup", true)
        showThroughputMeter.value = prefs.getBoolean("show_throughput_meter", false)
        showConnectionQuality.value = prefs.getBoolean("show_connection_quality", true)
        showFeedCameraRoll.value = prefs.getBoolean("feed_show_camera_roll", true)
        showFeedMemoryAlbums.value = prefs.getBoolean("feed_show_memory_albums", true)
        limitBackgroundUsage.value = prefs.getBoolean("limit_background_usage", false)
        // Defaults to 1 when never saved; this key is stored as an Int.
        backgroundIdleCutoffMin.value = prefs.getInt("background_idle_cutoff_min", 1)
    }
}
