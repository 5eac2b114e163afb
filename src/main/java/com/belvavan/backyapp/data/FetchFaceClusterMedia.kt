package com.belvavan.backyapp.data

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BackupRepository.fetchFaceClusterMedia(
    clusterId: Long,
    desktopUrl: String,
    folder: String
): Result<List<BackedUpPageItem>> = withContext(Dispatchers.IO) {
    try {
        // A non-positive cluster id returns an empty success without making a request.
        if (clusterId <= 0L) return@withContext Result.success(emptyList())
        // The trailing slash is trimmed so the path does not start with an empty segment. If the
        // base does not parse as an HttpUrl, the URL is built by concatenation and the folder is
        // encoded by hand.
        val baseHttpUrl = desktopUrl.trimEnd('/').toHttpUrlOrNull()
        val requestUrl = if (baseHttpUrl != null) {
            baseHttpUrl.newBuilder()
                .addPathSegments("api/faces/cluster/$clusterId/media")
                .addQueryParameter("folder", folder)
                .build()
                .toString()
        } else {
            val encodedFolder = URLEncoder.encode(folder, "UTF-8")
            desktopUrl.trimEnd('/') + "/api/faces/cluster/$clusterId/media?folder=$encodedFolder"
        }
        val request = Request.Builder().url(requestUrl).get().build()
        val response = client.newCall(request).execute()
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Face cluster media failed: ${response.code}"))
        }
        val body = response.body?.string() ?: "{}"
        val json = JSONObject(body)
        val items = json.optJSONArray("items") ?: JSONArray()
        // Non-object entries are skipped instead of failing the whole list.
        val list = (0 until items.length()).mapNotNull { i ->
            val o = items.optJSONObject(i) ?: return@mapNotNull null
            // An item's folder defaults to the requested folder. A blank value becomes null.
            BackedUpPageItem(
                id = o.optLong("id", 0L),
                mediaId = o.optLong("media_id", 0L),
                filename = o.optString("filename", ""),
                originalName = o.optString("original_name", ""),
                receivedAt = o.optLong("received_at", 0L),
                originalDateAdded = o.optLong("original_date_added", 0L),
                durationMs = o.optLong("duration_ms", 0L),
                folder = o.optString("folder", folder).ifBlank { null }
            )
        }
        Result.success(list)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchFaceClusterMedia error", e)
        Result.failure(e)
    }
}
