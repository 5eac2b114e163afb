package com.belvavan.backyapp.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun BackupRepository.callRepair(deviceIdToRepair: String, desktopUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The id is trimmed, then URL-encoded so it can sit in the query string.
            val encoded = URLEncoder.encode(deviceIdToRepair.trim(), "UTF-8")
            val request = Request.Builder()
                .url("$desktopUrl/devices/repair?device=$encoded")
                .post(ByteArray(0).toRequestBody())
                .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("Repair failed: ${response.code}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
