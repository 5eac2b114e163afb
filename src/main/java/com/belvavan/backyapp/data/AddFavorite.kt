package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts one favorite entry to the desktop and reports only success or failure, with no response
 * data.
 */
internal suspend fun BackupRepository.addFavorite(
        desktopUrl: String,
        folder: String,
        filename: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                // An empty folder name is sent as "default"; the filename is sent unchanged.
                put("folder", folder.ifEmpty { "default" })
                put("filename", filename)
            }
            val body = json.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$desktopUrl/favorites")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            // Checked before the status code, so a dropped device comes back as
            // DeviceDroppedException rather than a generic failure.
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Add favorite failed: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e("BackupRepository", "addFavorite error", e)
            Result.failure(e)
        }
    }
