package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/faces/global/name — persists person display name. */
suspend fun BackupRepository.setGlobalFaceName(
    desktopUrl: String,
    globalPersonId: Long,
    displayName: String,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().apply {
            put("globalPersonId", globalPersonId)
            put("displayName", displayName.trim())
        }
        val request = Request.Builder()
            .url("$desktopUrl/api/faces/global/name")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = client.newCall(request).execute()
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Set global face name failed: ${response.code}"))
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("BackupRepository", "setGlobalFaceName error", e)
        Result.failure(e)
    }
}
