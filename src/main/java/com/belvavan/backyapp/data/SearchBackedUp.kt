package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Searches backed-up media in one folder or globally. Returns Result; failure code 503 means search unavailable.
 */
internal suspend fun BackupRepository.searchBackedUp(
    global: Boolean,
    folder: String,
    desktopUrl: String,
    query: String,
    limit: Int
): Result<List<BackedUpPageItem>> = withContext(Dispatchers.IO) {
    return@withContext try {
        // Global scope sends scope=global and ignores folder. Otherwise the encoded folder is
        // sent. The limit is passed through unchecked.
        val folderParam = if (global) "&scope=global" else "&folder=${java.net.URLEncoder.encode(folder, "UTF-8")}"
        val request = Request.Builder()
            .url("$desktopUrl/search?q=${java.net.URLEncoder.encode(query, "UTF-8")}$folderParam&limit=$limit")
            .get()
            .build()
        val response = client.newCall(request).execute()
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        // Tested before isSuccessful, so 503 maps to SearchUnavailableException, which callers can
        // tell apart from other errors.
        if (response.code == 503) {
            return@withContext Result.failure(SearchUnavailableException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Search failed: ${response.code}"))
        }
        // A missing body is read as "{}", and a missing "items" array gives an empty list rather
        // than a failure.
        val bodyStr = response.body?.string() ?: "{}"
        val json = JSONObject(bodyStr)
        val itemsStr = json.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<BackedUpPageItem>()
        for (i in 0 until itemsStr.length()) {
            // getJSONObject throws if an element is not an object, failing the whole search.
            val o = itemsStr.getJSONObject(i)
            // Arguments are positional and must match BackedUpPageItem's constructor order.
            // Missing numbers default to 0, missing strings to "", and a blank folder becomes
            // null.
            items.add(
                BackedUpPageItem(
                    o.optLong("id", 0L),
                    o.optLong("media_id", 0L),
                    o.optString("filename", ""),
                    o.optString("original_name", ""),
                    o.optLong("received_at", 0L),
                    o.optLong("original_date_added", 0L),
                    o.optLong("duration_ms", 0L),
                    o.optString("folder", "").takeIf { it.isNotBlank() }
                )
            )
        }
        Result.success(items)
    } catch (e: Exception) {
        Log.e("BackupRepository", "searchBackedUp error", e)
        Result.failure(e)
    }
}
