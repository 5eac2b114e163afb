package com.belvavan.backyapp.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** DELETE /memory_folders?folderId=&albumName= */
internal suspend fun BackupRepository.removeMemoryAlbumFromFolder(
    folderId: String,
    albumName: String,
    desktopUrl: String
): Result<BackupRepository.MemoryFoldersSnapshot> = withContext(Dispatchers.IO) {
    try {
        // Both values are trimmed before encoding, so surrounding whitespace never reaches the
        // server.
        val encFolder = URLEncoder.encode(folderId.trim(), "UTF-8")
        val encAlbum = URLEncoder.encode(albumName.trim(), "UTF-8")
        val request = memoryFoldersRequestBuilder(desktopUrl)
            .url("$desktopUrl/memory_folders?folderId=$encFolder&albumName=$encAlbum")
            .delete()
            .build()
        val response = client.newCall(request).execute()
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Remove from memory folder failed: ${response.code}"))
        }
        // On success a second request fetches a fresh snapshot. If that fetch fails, this call
        // fails too, even though the delete already went through.
        fetchMemoryFoldersSnapshot(desktopUrl)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
