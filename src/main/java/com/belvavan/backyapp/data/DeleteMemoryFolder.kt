package com.belvavan.backyapp.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BackupRepository.deleteMemoryFolder(
        folderId: String,
        desktopUrl: String
    ): Result<BackupRepository.MemoryFoldersSnapshot> = withContext(Dispatchers.IO) {
        try {
            // The folder id is trimmed, then URL-encoded for the query string.
            val encoded = URLEncoder.encode(folderId.trim(), "UTF-8")
            // The shared builder is reused, and its URL is replaced with one that carries the
            // folder id.
            val request = memoryFoldersRequestBuilder(desktopUrl)
                .url("$desktopUrl/memory_folders?folderId=$encoded")
                .delete()
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            // A 404 counts as already deleted. In both cases the current folder list is fetched
            // and returned.
            if (response.code == 404 || response.isSuccessful) {
                return@withContext fetchMemoryFoldersSnapshot(desktopUrl)
            }
            return@withContext Result.failure(Exception("Delete memory folder failed: ${response.code}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
