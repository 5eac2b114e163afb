package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun BackupRepository.fetchGlobalFaceSimilarity(
    desktopUrl: String,
    globalPersonIdA: Long,
    globalPersonIdB: Long
): Result<Double?> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$desktopUrl/api/faces/global/similarity?globalPersonIdA=$globalPersonIdA&globalPersonIdB=$globalPersonIdB")
            .get()
            .build()

        val response = client.newCall(request).execute()
        // Checked before isSuccessful so a dropped device yields DeviceDroppedException.
        if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Global face similarity failed: ${response.code}"))
        }

        val json = JSONObject(response.body?.string() ?: "{}")
        // With "ok" false or absent this is a success holding null, distinct from a request
        // failure; if "ok" is true but "score" is absent, optDouble returns NaN, not null.
        val score = if (json.optBoolean("ok", false)) json.optDouble("score") else null
        Result.success(score)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchGlobalFaceSimilarity error", e)
        Result.failure(e)
    }
}
