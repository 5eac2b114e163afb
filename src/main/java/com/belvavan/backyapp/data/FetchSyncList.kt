package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BackupRepository.fetchSyncList(desktopUrl: String, mediaId: Long?, totalCount: Int?): Result<List<SyncItem>> =
    withContext(Dispatchers.IO) {
        try {
            // Uses "&" because the URL already carries "?limit=1000"; a null mediaId sends no
            // filter, e.g. 42 gives "/sync?limit=1000&media_id=42".
            val query = if (mediaId == null) "" else "&media_id=$mediaId"
            val requestBuilder = Request.Builder()
                .url("$desktopUrl/sync?limit=1000$query")
                .get()

            // Header sent only for a positive total; null or 0 omits it.
            totalCount
                ?.takeIf { it > 0 }
                ?.let { requestBuilder.addHeader("X-Backy-Total-Count", it.toString()) }

            val request = requestBuilder.build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Sync failed: ${response.code}"))
            }
            val json = JSONObject(response.body?.string() ?: "{}")
            val items = json.optJSONArray("items") ?: JSONArray()
            val list = mutableListOf<SyncItem>()
            for (i in 0 until items.length()) {
                // getJSONObject throws on a non-object entry, which the catch below turns into a
                // failure of the whole call.
                val obj = items.getJSONObject(i)
                // Missing fields default to 0 or "" instead of dropping the item.
                list.add(
                    SyncItem(
                        id = obj.optLong("id", 0),
                        filename = obj.optString("filename", ""),
                        originalName = obj.optString("original_name", ""),
                        receivedAt = obj.optLong("received_at", 0),
                        mediaId = obj.optLong("media_id", 0),
                        originalDateAdded = obj.optLong("original_date_added", 0),
                        durationMs = obj.optLong("duration_ms", 0)
                    )
                )
            }
            Result.success(list)
        } catch (e: Exception) {
            Log.e("BackupRepository", "fetchSyncList error", e)
            Result.failure(e)
        }
    }
