package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BackupRepository.fetchGlobalFaceFilteredMedia(
    globalPersonIds: List<Long>,
    desktopUrl: String,
    onlyThem: Boolean
): Result<List<FaceMediaRef>> = withContext(Dispatchers.IO) {
    try {
        // Duplicate and non-positive IDs are dropped. For example, [3, 3, -1, 7] is sent as "3,7".
        val ids = globalPersonIds.distinct().filter { it > 0L }
        // With no usable IDs, no request is made and an empty success is returned.
        if (ids.isEmpty()) return@withContext Result.success(emptyList())

        // A trailing slash is trimmed so that neither URL form ends up with "//" before "api".
        val baseUrl = desktopUrl.trimEnd('/')
        val requestUrl = baseUrl.toHttpUrlOrNull()
            ?.newBuilder()
            ?.addPathSegments("api/faces/global/filter")
            ?.addQueryParameter("ids", ids.joinToString(","))
            ?.addQueryParameter("onlyThem", if (onlyThem) "1" else "0")
            ?.build()
            ?.toString()
            ?: "$baseUrl/api/faces/global/filter?ids=${ids.joinToString(",")}&onlyThem=${if (onlyThem) "1" else "0"}"

        val requestBuilder = Request.Builder().url(requestUrl).get()
        val response = client.newCall(requestBuilder.build()).execute()
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Global face filter failed: ${response.code}"))
        }
        val body = response.body?.string() ?: "{}"
        val envelope = JSONObject(body)
        val items = envelope.optJSONArray("items") ?: JSONArray()
        val result = mutableListOf<FaceMediaRef>()
        for (i in 0 until items.length()) {
            // Entries that are not objects are skipped, as are entries that parseFaceMediaRef
            // rejects with null.
            val item = items.optJSONObject(i) ?: continue
            parseFaceMediaRef(item)?.let(result::add)
        }
        Result.success(result)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchGlobalFaceFilteredMedia error", e)
        Result.failure(e)
    }
}
