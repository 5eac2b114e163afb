package com.belvavan.backyapp.data

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun BackupRepository.deleteOrphanFromServer(filename: String, desktopUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The filename is encoded as given, without trimming.
            val encodedFilename = URLEncoder.encode(filename, "UTF-8")
            // The request also names this device, whose id is created on first use.
            val encodedDevice = URLEncoder.encode(DeviceIdManager.getOrCreateDeviceId(context), "UTF-8")
            val request = Request.Builder()
                .url("${desktopUrl.trimEnd('/')}/delete_orphan?filename=$encodedFilename&device=$encodedDevice")
                .delete()
                .build()
            val response = client.newCall(request).execute()
            // Checked before the status code, so a dropped device is reported distinctly from an
            // ordinary failure.
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Delete failed: ${response.code}"))
            }
            return@withContext Result.success(Unit)
        } catch (e: Exception) {
            Log.e("BackupRepository", "deleteOrphanFromServer error", e)
            return@withContext Result.failure(e)
        }
    }
