package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Removes a manual global face merge via DELETE /api/faces/global/merges.
 */
internal suspend fun BackupRepository.removeManualGlobalMerge(
    globalPersonIdA: Long,
    globalPersonIdB: Long,
    desktopUrl: String
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject()
            .put("globalPersonIdA", globalPersonIdA)
            .put("globalPersonIdB", globalPersonIdB)
        // The ids travel as a JSON body on the DELETE below, not as query parameters. The body
        // must stay in step with the merge request's field names.
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$desktopUrl/api/faces/global/merges")
            .delete(body)
            .build()
        val response = client.newCall(request).execute()
        // Tested before isSuccessful so a dropped device yields DeviceDroppedException, not a
        // generic failure.
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Remove manual global merge failed: ${response.code}"))
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("BackupRepository", "removeManualGlobalMerge error", e)
        Result.failure(e)
    }
}
