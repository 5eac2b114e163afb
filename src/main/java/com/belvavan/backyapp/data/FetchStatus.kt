package com.belvavan.backyapp.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun BackupRepository.fetchStatus(desktopUrl: String, totalCount: Int?, backedUpCount: Int?): Result<StatusResponse> =
    withContext(Dispatchers.IO) {
        try {
            // Left unbuilt so the count headers can be added only when they carry a value.
            val requestBuilder = Request.Builder()
                .url("$desktopUrl/status")
                .get()

            // Total is sent only when positive; null or 0 omits the header.
            totalCount
                ?.takeIf { it > 0 }
                ?.let { requestBuilder.addHeader("X-Backy-Total-Count", it.toString()) }

            // Backed-up count is sent when zero or more, so 0 is reported while negatives and null
            // are omitted.
            backedUpCount
                ?.takeIf { it >= 0 }
                ?.let { requestBuilder.addHeader("X-Backy-Backed-Up-Count", it.toString()) }

            val request = requestBuilder.build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Status failed: ${response.code}"))
            }
            // Absent fields default to 0, so an empty body yields an all-zero status rather than a
            // failure.
            val json = JSONObject(response.body?.string() ?: "{}")
            val diskTotal = json.optLong("diskTotal", 0L)
            val diskUsed = json.optLong("diskUsed", 0L)
            val diskFree = json.optLong("diskFree", 0L)
            val backyFolderSize = json.optLong("backyFolderSize", 0L)
            val photoCount = json.optInt("photoCount", 0)
            val videoCount = json.optInt("videoCount", 0)
            Result.success(
                StatusResponse(
                    diskTotal = diskTotal,
                    diskUsed = diskUsed,
                    diskFree = diskFree,
                    backyFolderSize = backyFolderSize,
                    photoCount = photoCount,
                    videoCount = videoCount
                )
            )
        } catch (e: Exception) {
            Log.e("BackupRepository", "fetchStatus error", e)
            Result.failure(e)
        }
    }
