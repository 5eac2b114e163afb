package com.belvavan.backyapp.image

import android.content.Context
import android.content.SharedPreferences
import com.belvavan.backyapp.remote.BackyHttp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Caches an album's two cover slots (slot 0 = main cover, slot 1 = second cover) as
 * JPEG files in the app cache dir. Slot 0 is stored as `<albumId>.jpg`,
 * slot 1 as `<albumId>.cover2.jpg`.
 */
class AlbumCoverCache(private val context: Context) {

    /**
     * Created on every access, so writes never target a missing directory.
     */
    private val cacheDir: File get() = File(context.cacheDir, "album_covers").apply { mkdirs() }

    private val userSetPrefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS_USER_SET_COVERS, Context.MODE_PRIVATE)

    /**
     * E.g. "a1#1"; remove() drops marks by the "a1#" prefix.
     */
    private fun slotKey(albumId: String, slot: Int) = "$albumId#$slot"

    /**
     * Any slot other than 0 maps to the cover2 file, so slot 2 shares slot 1's file.
     */
    private fun file(albumId: String, slot: Int): File =
        if (slot == 0) File(cacheDir, "$albumId.jpg") else File(cacheDir, "$albumId.cover2.jpg")

    /** True when the user manually set/changed this slot of the cover. */
    fun isUserSetSlot(albumId: String, slot: Int): Boolean {
        val slots = userSetPrefs.getStringSet(KEY_SLOT_IDS, emptySet()).orEmpty()
        if (slotKey(albumId, slot) in slots) return true
        // Legacy marks without a slot count for the slot-0 cover.
        if (slot == 0) {
            val ids = userSetPrefs.getStringSet(KEY_LEGACY_IDS, emptySet()).orEmpty()
            if (albumId in ids) return true
        }
        return false
    }

    /** True when the user manually set any cover of this album. */
    fun isUserSet(albumId: String): Boolean = isUserSetSlot(albumId, 0) || isUserSetSlot(albumId, 1)

    /** Persist that the user manually set/changed this slot's cover. */
    fun markAsUserSet(albumId: String, slot: Int) {
        // Copy first: the set from SharedPreferences must not be modified, and saving that same
        // instance may not persist.
        val updated = HashSet(userSetPrefs.getStringSet(KEY_SLOT_IDS, emptySet()).orEmpty())
        updated.add(slotKey(albumId, slot))
        userSetPrefs.edit().putStringSet(KEY_SLOT_IDS, updated).apply()
    }

    fun getCacheFile(albumId: String, slot: Int = 0): File? = file(albumId, slot).takeIf { it.exists() }

    /** file:// URI of the cached cover, or null if not cached. */
    fun getCachedUri(albumId: String, slot: Int = 0): String? =
        getCacheFile(albumId, slot)?.let { "file://${it.absolutePath}" }

    /**
     * Delete both cached slot files for an album and its user-set marks.
     */
    fun remove(albumId: String) {
        file(albumId, 0).delete()
        file(albumId, 1).delete()
        // Legacy marks hold bare ids, so only the exact id is dropped.
        val updatedLegacy = userSetPrefs.getStringSet(KEY_LEGACY_IDS, emptySet()).orEmpty()
            .filter { it != albumId }.toSet()
        // The "#" keeps "a1" from removing marks of "a10".
        val prefix = "$albumId#"
        val updatedSlots = userSetPrefs.getStringSet(KEY_SLOT_IDS, emptySet()).orEmpty()
            .filterNot { it.startsWith(prefix) }.toSet()
        userSetPrefs.edit()
            .putStringSet(KEY_LEGACY_IDS, updatedLegacy)
            .putStringSet(KEY_SLOT_IDS, updatedSlots)
            .apply()
    }

    /**
     * Clear all cached covers and their user-set state.
     */
    fun clearAll() {
        try {
            // listFiles returns null if the directory can't be read; then nothing is deleted.
            cacheDir.listFiles()?.forEach { it.delete() }
        } catch (_: Exception) { }
        // Clears the whole prefs file, both legacy and per-slot marks.
        userSetPrefs.edit().clear().apply()
    }

    /**
     * Download cover from url and save to cache as JPEG (slot 0 or 1); see [saveFromBytes] for [byUser].
     */
    suspend fun fetchAndSave(albumId: String, url: String, slot: Int = 0, byUser: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(url).get().build()
            val response = BackyHttp.client.newCall(request).execute()
            // use closes the response; a failed status or missing body returns false without
            // touching the file.
            val bytes = response.use { r ->
                if (!r.isSuccessful) return@withContext false
                r.body?.bytes() ?: return@withContext false
            }
            saveFromBytes(albumId, bytes, slot, byUser)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Save bytes to cache for albumId. A cover the user picks ([byUser]) is marked user-set with
     * its write; an automatic one never replaces a user-set cover, checked at the write itself, so
     * a fetch still running when the user picks a cover does not overwrite it.
     */
    @Synchronized
    fun saveFromBytes(albumId: String, bytes: ByteArray, slot: Int = 0, byUser: Boolean = false): Boolean {
        if (!byUser && isUserSetSlot(albumId, slot)) return false
        return try {
            // Overwrites any existing file.
            file(albumId, slot).writeBytes(bytes)
            if (byUser) markAsUserSet(albumId, slot)
            true
        } catch (_: Exception) {
            false
        }
    }
}

/**
 * One prefs file holds both mark sets, so clearAll empties it whole.
 */
internal const val PREFS_USER_SET_COVERS = "backy_album_cover_user_set"

/** Legacy marks without a slot, treated as covering slot 0. */
internal const val KEY_LEGACY_IDS = "ids"

/** Per-slot marks as "albumId#slot" entries. */
internal const val KEY_SLOT_IDS = "slots"
