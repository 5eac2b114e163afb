package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Merges two global faces via POST /api/faces/global/merge.
 */
internal suspend fun BackupRepository.mergeGlobalFaces(
    globalPersonIdA: Long,
    globalPersonIdB: Long,
    desktopUrl: String
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject()
            .put("globalPersonIdA", globalPersonIdA)
            .put("globalPersonIdB", globalPersonIdB)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$desktopUrl/api/faces/global/merge")
            .post(body)
            .build()
        val response = client.newCall(request).execute()
        // Checked before isSuccessful, so a dropped-device response becomes DeviceDroppedException
        // rather than a generic status failure, letting callers tell the two apart.
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Global face merge failed: ${response.code}"))
        }
        Result.success(Unit)
    } catch (e: Exception) {
        // Any exception from the request is logged and returned as a failure, so this function
        // does not throw for it.
        Log.e("BackupRepository", "mergeGlobalFaces error", e)
        Result.failure(e)
    }
}
