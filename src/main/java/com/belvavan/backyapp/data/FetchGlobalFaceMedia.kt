package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs on the IO dispatcher; every failure is returned through Result, never thrown.
 */
internal suspend fun BackupRepository.fetchGlobalFaceMedia(
    desktopUrl: String,
    globalPersonId: Long
): Result<List<FaceMediaRef>> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$desktopUrl/api/faces/global/person/$globalPersonId/media")
            .get()
            .build()

        val response = client.newCall(request).execute()
        // Checked before isSuccessful so a dropped device yields DeviceDroppedException, not a
        // generic failure.
        if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Global face media failed: ${response.code}"))
        }

        val json = JSONObject(response.body?.string() ?: "{}")
        val items = json.optJSONArray("items") ?: JSONArray()
        val list = mutableListOf<FaceMediaRef>()
        for (i in 0 until items.length()) {
            // Non-object entries and ones parseFaceMediaRef rejects are skipped; no body or no
            // "items" gives an empty list.
            val item = items.optJSONObject(i) ?: continue
            parseFaceMediaRef(item)?.let(list::add)
        }
        Result.success(list)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchGlobalFaceMedia error", e)
        Result.failure(e)
    }
}
