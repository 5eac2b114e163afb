package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BackupRepository.fetchFolders(
    forceFresh: Boolean = false,
    desktopUrl: String
): Result<List<BackupRepository.ServerFolder>> = withContext(Dispatchers.IO) {
    try {
        // A timestamp query parameter keeps caches from serving a stale folder list.
        val cacheBuster = if (forceFresh) "?_=${System.currentTimeMillis()}" else ""
        val requestBuilder = Request.Builder()
            .url("$desktopUrl/folders$cacheBuster")
            .get()

        val response = client.newCall(requestBuilder.build()).execute()
        // The dropped-device check comes before the status check, so callers get
        // DeviceDroppedException instead of a generic HTTP failure.
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) return@withContext Result.failure(Exception("Folders failed: ${response.code}"))

        // A missing body parses as an empty object, which gives a successful empty list rather
        // than an error.
        val json = JSONObject(response.body?.string() ?: "{}")
        val foldersArray = json.optJSONArray("folders") ?: JSONArray()
        val folders = mutableListOf<BackupRepository.ServerFolder>()
        for (i in 0 until foldersArray.length()) {
            val obj = foldersArray.getJSONObject(i)
            folders.add(
                BackupRepository.ServerFolder(
                    name = obj.optString("name", ""),
                    displayName = obj.optString("displayName", "").ifBlank { null },
                    path = obj.optString("path", ""),
                    count = obj.optInt("count", 0),
                    photoCount = obj.optInt("photoCount", 0),
                    videoCount = obj.optInt("videoCount", 0),
                    sizeBytes = obj.optLong("sizeBytes", 0L),
                )
            )
        }

        Result.success(folders)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchFolders error", e)
        Result.failure(e)
    }
}
