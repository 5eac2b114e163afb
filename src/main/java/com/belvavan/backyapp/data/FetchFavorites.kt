package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The parameter order is limit, then offset, the reverse of fetchBackedUpPage.
 */
internal suspend fun BackupRepository.fetchFavorites(
    desktopUrl: String,
    limit: Int,
    offset: Int
): Result<List<BackupRepository.FavoriteItem>> = withContext(Dispatchers.IO) {
    try {
        // Only integers go into the query, so no encoding is needed.
        val request = Request.Builder()
            .url("$desktopUrl/favorites?limit=$limit&offset=$offset")
            .get()
            .build()
        val response = client.newCall(request).execute()
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(
                Exception("Favorites failed: ${response.code}")
            )
        }
        val body = response.body?.string() ?: "{}"
        val json = JSONObject(body)
        val items = json.optJSONArray("items") ?: JSONArray()
        val list = (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            BackupRepository.FavoriteItem(
                folder = o.optString("folder", "default"),
                filename = o.optString("filename", ""),
                addedAt = o.optLong("added_at", 0L)
            )
        }
        Result.success(list)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchFavorites error", e)
        Result.failure(e)
    }
}
