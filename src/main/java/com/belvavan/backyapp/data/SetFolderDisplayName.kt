package com.belvavan.backyapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /folder_display_name with `{folder, displayName}`. */
internal suspend fun BackupRepository.setFolderDisplayName(
    desktopUrl: String,
    folder: String,
    displayName: String
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().apply {
            put("folder", folder)
            // Only the display name is trimmed; a whitespace-only name is sent as "". The folder
            // is sent unchanged.
            put("displayName", displayName.trim())
        }.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$desktopUrl/folder_display_name")
            .post(body)
            .build()
        val response = client.newCall(request).execute()
        // Tested before the status check so a dropped device maps to DeviceDroppedException.
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Set folder name failed: ${response.code}"))
        }
        Result.success(Unit)
    } catch (e: Exception) {
        // Exceptions are returned as failures without logging.
        Result.failure(e)
    }
}
