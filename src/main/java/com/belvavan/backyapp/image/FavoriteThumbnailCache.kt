package com.belvavan.backyapp.image

import android.content.Context
import com.belvavan.backyapp.remote.BackyHttp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Caches favorite page thumbnails to the app cache dir.
 *
 * File key: `<folder or "default">_<filename>` sanitized and hashed, followed by the first
 * 32 chars of the filename (sanitized the same way), stored as `<key>.jpg`.
 */
class FavoriteThumbnailCache(private val context: Context) {

    private val cacheDir: File get() = File(context.cacheDir, "favorite_thumbnails").apply { mkdirs() }

    private fun cacheKey(folder: String, filename: String): String {
        // An empty folder becomes "default", so "" and "default" share keys; folder "", filename
        // "a b.jpg" gives raw "default_a_b.jpg".
        val raw = ((folder.takeIf { it.isNotEmpty() } ?: "default") + "_" + filename)
            .replace(Regex("[^a-zA-Z0-9._-]"), "_")
        // The hash covers the full folder and filename, separating names that share the first 32
        // characters; a negative hash yields a leading "-", e.g. "-1f3a_".
        return raw.hashCode().toString(16) + "_" +
            filename.take(32).replace(Regex("[^a-zA-Z0-9._-]"), "_")
    }

    /** file:// URI of the cached thumbnail, or null if not cached. */
    fun getCachedUri(folder: String, filename: String): String? {
        val key = cacheKey(folder, filename)
        val file = File(cacheDir, "$key.jpg")
        return if (file.exists()) "file://${file.absolutePath}" else null
    }

    /** Download the thumbnail from [url] and save to cache. */
    suspend fun fetchAndSave(folder: String, filename: String, url: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).get().build()
                val response = BackyHttp.client.newCall(request).execute()
                val bytes = response.use { r ->
                    if (!r.isSuccessful) return@withContext false
                    r.body?.bytes() ?: return@withContext false
                }
                val key = cacheKey(folder, filename)
                // Overwrites any thumbnail already stored under this key.
                File(cacheDir, "$key.jpg").writeBytes(bytes)
                true
            } catch (_: Exception) {
                false
            }
        }

    /** Delete cached thumbnail for a favorite. */
    fun remove(folder: String, filename: String) {
        val key = cacheKey(folder, filename)
        File(cacheDir, "$key.jpg").delete()
    }

    /** Clear all cached thumbnails. */
    fun clearAll() {
        try {
            // Only files are deleted; this cache keeps no other state.
            cacheDir.listFiles()?.forEach { it.delete() }
        } catch (_: Exception) {}
    }
}
