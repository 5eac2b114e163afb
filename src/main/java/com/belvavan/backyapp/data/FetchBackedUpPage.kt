package com.belvavan.backyapp.data

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs on the IO dispatcher. Any exception, including malformed JSON, is logged and returned as a
 * failure rather than thrown.
 */
internal suspend fun BackupRepository.fetchBackedUpPage(
    desktopUrl: String,
    folder: String,
    offset: Int,
    limit: Int
): Result<List<BackedUpPageItem>> = withContext(Dispatchers.IO) {
    try {
        // Form-style encoding, so a space in the folder name is sent as "+".
        val encodedFolder = URLEncoder.encode(folder, "UTF-8")
        val request = Request.Builder()
            .url("$desktopUrl/backed_up?folder=$encodedFolder&offset=$offset&limit=$limit")
            .get()
            .build()
        val response = client.newCall(request).execute()
        // Checked before isSuccessful, so a dropped device yields DeviceDroppedException instead
        // of a generic status failure.
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(
                Exception("Backed up list failed: ${response.code}")
            )
        }
        // A missing body parses as an empty object, which gives an empty list.
        val body = response.body?.string() ?: "{}"
        val json = JSONObject(body)
        val items = json.optJSONArray("items") ?: JSONArray()
        // A non-object entry makes getJSONObject throw and fails the whole page. Missing fields
        // default to 0 or "".
        val list = (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            BackedUpPageItem(
                id = o.optLong("id", 0L),
                mediaId = o.optLong("media_id", 0L),
                filename = o.optString("filename", ""),
                originalName = o.optString("original_name", ""),
                receivedAt = o.optLong("received_at", 0L),
                originalDateAdded = o.optLong("original_date_added", 0L),
                durationMs = o.optLong("duration_ms", 0L)
            )
        }
        Result.success(list)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchBackedUpPage error", e)
        Result.failure(e)
    }
}
