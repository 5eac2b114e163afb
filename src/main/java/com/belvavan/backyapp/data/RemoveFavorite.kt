package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Removes media from Favorites via DELETE /favorites.
 */
internal suspend fun BackupRepository.removeFavorite(
    folder: String,
    filename: String,
    desktopUrl: String
): Result<Unit> = withContext(Dispatchers.IO) {
    return@withContext try {
        // An empty folder is sent as "default". Both values are URL-encoded so spaces, '&' or '='
        // in names cannot split the query string.
        val encFolder = java.net.URLEncoder.encode(folder.ifEmpty { "default" }, "UTF-8")
        val encFilename = java.net.URLEncoder.encode(filename, "UTF-8")
        val request = Request.Builder()
            .url("$desktopUrl/favorites?folder=$encFolder&filename=$encFilename")
            .delete()
            .build()
        val response = client.newCall(request).execute()
        // Tested before the status check so a dropped device maps to DeviceDroppedException.
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Remove favorite failed: ${response.code}"))
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("BackupRepository", "removeFavorite error", e)
        Result.failure(e)
    }
}
