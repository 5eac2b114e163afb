package com.belvavan.backyapp.data

import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

// This file is part 3 of 8 of the BackupRepository class. It holds three suspend functions that
// send album and folder changes to the desktop over HTTP and return the refreshed memory folders
// snapshot. The other parts declare the members used here, which are these:
//   val client: OkHttpClient
//   fun isTrustedDeviceDroppedResponse(response: Response): Boolean
//   fun memoryFoldersRequestBuilder(desktopUrl: String): okhttp3.Request.Builder
//   suspend fun fetchMemoryFoldersSnapshot(desktopUrl: String): Result<MemoryFoldersSnapshot>
//   class MemoryFoldersSnapshot
class BackupRepository {

    /**
     * Adds albumName to memory folder folderId on the desktop (POST action=add_album) and returns
     * the refreshed snapshot. Errors, including network exceptions, come back as Result.failure
     * rather than being thrown.
     */
    suspend fun addMemoryAlbumToFolder(desktopUrl: String, folderId: String, albumName: String): Result<MemoryFoldersSnapshot> = withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val json = org.json.JSONObject().apply {
                put("action", "add_album")
                // Both values are trimmed, so surrounding whitespace never reaches the desktop. A
                // blank value is still sent as an empty string.
                put("folderId", folderId.trim())
                put("albumName", albumName.trim())
            }
            val request = memoryFoldersRequestBuilder(desktopUrl)
                .post(RequestBody.create("application/json".toMediaType(), json.toString()))
                .build()
            val response = client.newCall(request).execute()
            // Checked before isSuccessful so a dropped trusted device comes back as
            // DeviceDroppedException rather than a generic status failure. No snapshot is fetched
            // in that case.
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Add to memory folder failed: ${response.code}"))
            }
            // The result comes from a second request. If this refresh fails, the call reports
            // failure even though the desktop already accepted the change.
            fetchMemoryFoldersSnapshot(desktopUrl)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Remove [albumName] from memory folder [folderId] on the desktop (POST action=remove_album).
     * Returns refreshed [MemoryFoldersSnapshot].
     */
    suspend fun removeMemoryAlbumFromFolder(desktopUrl: String, folderId: String, albumName: String): Result<MemoryFoldersSnapshot> = withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val json = org.json.JSONObject().apply {
                put("action", "remove_album")
                put("folderId", folderId.trim())
                put("albumName", albumName.trim())
            }
            val request = memoryFoldersRequestBuilder(desktopUrl)
                .post(RequestBody.create("application/json".toMediaType(), json.toString()))
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Remove from memory folder failed: ${response.code}"))
            }
            // As with adding, the returned snapshot comes from a separate fetch made after the
            // removal.
            fetchMemoryFoldersSnapshot(desktopUrl)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Renames memory folder folderId to title (POST action=rename), then returns the refreshed
     * snapshot.
     */
    suspend fun renameMemoryFolder(desktopUrl: String, folderId: String, title: String): Result<MemoryFoldersSnapshot> = withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val json = org.json.JSONObject().apply {
                put("action", "rename")
                put("folderId", folderId.trim())
                put("title", title.trim())
            }
            val request = memoryFoldersRequestBuilder(desktopUrl)
                .post(RequestBody.create("application/json".toMediaType(), json.toString()))
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            // A 404 is not treated as a failure; the snapshot is refreshed either way
            if (!response.isSuccessful && response.code != 404) {
                return@withContext Result.failure(Exception("Rename memory folder failed: ${response.code}"))
            }
            fetchMemoryFoldersSnapshot(desktopUrl)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
