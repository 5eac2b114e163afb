/*
 * Keeps one trimmed desktop signaling id in private shared preferences. Reads treat a missing or
 * blank value as absent, and get falls back to FALLBACK_DESKTOP_ID.
 */
package com.belvavan.backyapp.remote

import android.content.Context

/**
 * Persists the desktop signaling id used to route messages to the desktop.
 */
object DesktopSignalingIdStore {
    private const val PREFS_NAME = "backy_desktop_signaling"
    private const val KEY_DESKTOP_ID = "desktop_signaling_id"
    /** Used when no id has been saved. */
    const val FALLBACK_DESKTOP_ID = "backy-desktop-pc"

    fun getPersistedOrNull(context: Context): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DESKTOP_ID, null)?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun get(context: Context): String = getPersistedOrNull(context) ?: FALLBACK_DESKTOP_ID

    fun save(context: Context, id: String) {
        val trimmed = id.trim()
        // A blank id is ignored, so any previously saved id stays in place instead of being
        // cleared.
        if (trimmed.isEmpty()) return
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DESKTOP_ID, trimmed)
            .apply()
    }
}
