package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BackupRepository.fetchManualGlobalMerges(desktopUrl: String): Result<List<ManualGlobalMerge>> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$desktopUrl/api/faces/global/merges")
            .get()
            .build()

        val response = client.newCall(request).execute()
        if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
        // The dropped-device check comes first so it is not reported as a plain status failure.
        if (!response.isSuccessful) return@withContext Result.failure(Exception("Manual global merges failed: ${response.code}"))

        val json = JSONObject(response.body?.string() ?: "{}")
        // No body or no "merges" key yields an empty list, not a failure.
        val arr = json.optJSONArray("merges") ?: JSONArray()
        val list = mutableListOf<ManualGlobalMerge>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, but objects with missing fields are kept, filled
            // with 0L or "".
            val o = arr.optJSONObject(i) ?: continue
            list.add(
                ManualGlobalMerge(
                    id = o.optLong("id", 0L),
                    globalPersonIdA = o.optLong("globalPersonIdA", 0L),
                    globalPersonIdB = o.optLong("globalPersonIdB", 0L),
                    thumbnailUrlA = o.optString("thumbnailUrlA", ""),
                    thumbnailUrlB = o.optString("thumbnailUrlB", ""),
                    createdAt = o.optString("createdAt", ""),
                    updatedAt = o.optString("updatedAt", "")
                )
            )
        }
        Result.success(list)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchManualGlobalMerges error", e)
        Result.failure(e)
    }
}
