package com.belvavan.backyapp.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import com.belvavan.backyapp.remote.BackyHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.InputStream

private const val TAG = "AppBackgroundCache"

/** Folder under filesDir that holds the app-background copy. */
private const val APP_BACKGROUND_DIR = "app_background"

/**
 * Copies the image at [source] (a content:// or file:// URI, an http(s) URL, or a plain file path)
 * into the app's files and returns the copy's absolute path, or null when it cannot be read. Each
 * copy gets a new name, so image loaders never show an older copy from their cache; earlier copies
 * are deleted once the new one is in place.
 */
internal suspend fun cacheAppBackgroundImage(context: Context, source: String): String? =
    withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, APP_BACKGROUND_DIR)
        val target = File(dir, "background_${System.currentTimeMillis()}")
        try {
            dir.mkdirs()
            val uri = Uri.parse(source)
            val input: InputStream? = when (uri.scheme?.lowercase()) {
                "http", "https" -> {
                    val response = BackyHttp.client.newCall(Request.Builder().url(source).build()).execute()
                    if (response.isSuccessful) response.body?.byteStream() else null.also { response.close() }
                }
                "file" -> uri.path?.let { File(it) }?.takeIf { it.isFile }?.inputStream()
                "content", "android.resource" -> context.contentResolver.openInputStream(uri)
                else -> File(source).takeIf { it.isFile }?.inputStream()
            }
            if (input == null) {
                Log.w(TAG, "app background source not readable: $source")
                return@withContext null
            }
            input.use { inp -> target.outputStream().use { out -> inp.copyTo(out) } }
            if (target.length() == 0L) {
                target.delete()
                return@withContext null
            }
            dir.listFiles()?.filter { it != target }?.forEach { it.delete() }
            target.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "caching app background failed: ${e.message}")
            target.delete()
            null
        }
    }

/** Deletes every cached app-background copy. */
internal fun clearAppBackgroundCache(context: Context) {
    File(context.filesDir, APP_BACKGROUND_DIR).listFiles()?.forEach { it.delete() }
}
