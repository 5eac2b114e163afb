package com.belvavan.backyapp.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class BackupRepository(private val context: Context) {
    companion object {
        private const val SEMANTIC_VIRTUAL_PATH_PREFIX = "semantic://virtual/"
        private const val SEMANTIC_INTERNAL_NAME_PREFIX = "__semantic__"
    }

    /**
     * Builds a snapshot from the albums hierarchy payload. Missing sections become empty arrays,
     * so "{}" yields an empty snapshot. Malformed JSON throws to the caller.
     */
    private fun parseMemoryFoldersSnapshotFromAlbumsHierarchy(raw: String): MemoryFoldersSnapshot {
        val root = JSONObject(raw)
        val folderTree = root.optJSONObject("folders") ?: JSONObject()
        val semanticTree = root.optJSONObject("semantic") ?: JSONObject()
        val semanticFolders = semanticTree.optJSONArray("folders") ?: JSONArray()
        // The semantic tree wins whenever it has any folders.
        val selectedTree = if (semanticFolders.length() > 0) semanticTree else folderTree
        val folders = selectedTree.optJSONArray("folders") ?: JSONArray()
        val members = selectedTree.optJSONArray("members") ?: JSONArray()

        // Maps each sub folder to the first folder that lists it as a member.
        val parentByFolderId = LinkedHashMap<String, String>()
        for (i in 0 until members.length()) {
            val member = members.optJSONObject(i) ?: continue
            // The snake_case key is read only when the camelCase key is absent. Both ids are
            // trimmed, and pairs missing either id are dropped.
            val folderId = member.optString("folderId", member.optString("folder_id", "")).trim()
            val subFolderId = member.optString("subFolderId", member.optString("sub_folder_id", "")).trim()
            if (folderId.isEmpty() || subFolderId.isEmpty()) continue
            // A sub folder listed under two parents keeps only the first, so each folder has at
            // most one parent.
            if (!parentByFolderId.containsKey(subFolderId)) {
                parentByFolderId[subFolderId] = folderId
            }
        }

        val memoryFolders = mutableListOf<MemoryFolder>()
        val memoryFolderItems = mutableListOf<MemoryFolderAlbum>()
        for (i in 0 until folders.length()) {
            val folder = folders.optJSONObject(i) ?: continue
            val id = folder.optString("id", "").trim()
            val name = folder.optString("name", "").trim()
            if (id.isEmpty()) continue
            val title =
                folder.optString("displayName", folder.optString("display_name", "")).trim().ifEmpty { name.ifEmpty { id } }
            val fullPath = folder.optString("fullPath", folder.optString("full_path", "")).trim()
            val updatedAt = folder.optLong("updatedAt", 0L)
            val parentId = parentByFolderId[id]?.takeIf { it.isNotBlank() }
            val createdBy = folder.optString("createdBy", "desktop").ifBlank { "desktop" }
            memoryFolders += MemoryFolder(
                id = id,
                title = title,
                parentId = parentId,
                createdBy = createdBy,
                sortOrder = i,
                updatedAt = updatedAt
            )

            // Semantic folders and folders without a name still appear in the folder list but
            // never become album items. A named folder's album name is its own name, with
            // updatedAt as addedAt.
            val isSemantic = fullPath.startsWith(SEMANTIC_VIRTUAL_PATH_PREFIX, ignoreCase = true) ||
                name.startsWith(SEMANTIC_INTERNAL_NAME_PREFIX, ignoreCase = true)
            if (isSemantic || name.isEmpty()) continue
            memoryFolderItems += MemoryFolderAlbum(
                folderId = id,
                albumName = name,
                addedAt = updatedAt
            )
        }

        return MemoryFoldersSnapshot(
            folders = memoryFolders,
            items = memoryFolderItems
        )
    }

    /**
     * Tries the albums hierarchy first and uses the memory folders endpoint only when that
     * response is unsuccessful. Every thrown exception is returned as Result.failure.
     */
    suspend fun fetchMemoryFoldersSnapshot(desktopUrl: String): Result<MemoryFoldersSnapshot> = withContext(
        Dispatchers.IO) {
        try {
            val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
            val hierarchyRequest = Request.Builder()
                .url("$desktopUrl/albums_hierarchy")
                .addHeader("X-Backy-Device-Id", deviceId)
                .get()
                .build()
            val hierarchyResponse = client.newCall(hierarchyRequest).execute()
            // A dropped device is reported before the success check, so it never falls through to
            // the second endpoint.
            if (isTrustedDeviceDroppedResponse(hierarchyResponse)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (hierarchyResponse.isSuccessful) {
                // A missing body is parsed as an empty object, which gives an empty snapshot
                // rather than a failure.
                val raw = hierarchyResponse.body?.string() ?: "{}"
                val hierarchySnapshot = parseMemoryFoldersSnapshotFromAlbumsHierarchy(raw)
                return@withContext Result.success(hierarchySnapshot)
            }

            // Falls back to the memory folders endpoint.
            val request = memoryFoldersRequestBuilder(desktopUrl).get().build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Memory folders failed: ${response.code}"))
            }
            val body = response.body?.string() ?: "{}"
            val json = JSONObject(body)
            val folders = json.optJSONArray("folders") ?: org.json.JSONArray()
            val items = json.optJSONArray("items") ?: org.json.JSONArray()

            val memoryFolders = mutableListOf<MemoryFolder>()
            val memoryFolderItems = mutableListOf<MemoryFolderAlbum>()
            for (i in 0 until folders.length()) {
                // Unlike the hierarchy parser, a non-object entry here throws and fails the whole
                // fetch.
                val valueObj = folders.getJSONObject(i)
                memoryFolders += MemoryFolder(
                    id = valueObj.optString("id", ""),
                    title = valueObj.optString("title", ""),
                    parentId = valueObj.optString("parentId", "").ifBlank { null },
                    createdBy = valueObj.optString("createdBy", "desktop").ifBlank { "desktop" },
                    sortOrder = valueObj.optInt("sortOrder", 0),
                    updatedAt = valueObj.optLong("updatedAt", 0L)
                )
            }
            for (i in 0 until items.length()) {
                val valueObj = items.getJSONObject(i)
                memoryFolderItems += MemoryFolderAlbum(
                    folderId = valueObj.optString("folderId", ""),
                    albumName = valueObj.optString("albumName", ""),
                    addedAt = valueObj.optLong("addedAt", 0L)
                )
            }
            val snapshot = MemoryFoldersSnapshot(memoryFolders, memoryFolderItems)
            Result.success(snapshot)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends a create action and returns the snapshot from the response. Title and ids are trimmed
     * before sending.
     */
    suspend fun createMemoryFolder(
        desktopUrl: String,
        title: String,
        clientFolderId: String? = null,
        parentId: String? = null
    ): Result<MemoryFoldersSnapshot> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject()
            json.put("action", "create")
            json.put("title", title.trim())
            // Blank ids are left out of the payload instead of being sent empty.
            clientFolderId?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("id", it) }
            parentId?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("parentId", it) }

            val request = memoryFoldersRequestBuilder(desktopUrl)
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }

            // On 409, return a freshly fetched snapshot instead.
            if (response.code == 409) {
                // The result, including any failure, comes from the full fetch, which may use
                // either endpoint.
                return@withContext fetchMemoryFoldersSnapshot(desktopUrl)
            }

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    Exception("Create memory folder failed: ${response.code}")
                )
            }

            // This parses the same layout as the memory folders fallback, so field defaults match:
            // an empty id or title, "desktop" for a blank createdBy, and 0 for missing numbers.
            val body = response.body?.string() ?: "{}"
            val payload = JSONObject(body)
            val folders = payload.optJSONArray("folders") ?: org.json.JSONArray()
            val items = payload.optJSONArray("items") ?: org.json.JSONArray()
            val memoryFolders = mutableListOf<MemoryFolder>()
            val memoryFolderItems = mutableListOf<MemoryFolderAlbum>()
            for (i in 0 until folders.length()) {
                val valueObj = folders.getJSONObject(i)
                memoryFolders += MemoryFolder(
                    id = valueObj.optString("id", ""),
                    title = valueObj.optString("title", ""),
                    parentId = valueObj.optString("parentId", "").ifBlank { null },
                    createdBy = valueObj.optString("createdBy", "desktop").ifBlank { "desktop" },
                    sortOrder = valueObj.optInt("sortOrder", 0),
                    updatedAt = valueObj.optLong("updatedAt", 0L)
                )
            }
            for (i in 0 until items.length()) {
                val valueObj = items.getJSONObject(i)
                memoryFolderItems += MemoryFolderAlbum(
                    folderId = valueObj.optString("folderId", ""),
                    albumName = valueObj.optString("albumName", ""),
                    addedAt = valueObj.optLong("addedAt", 0L)
                )
            }
            Result.success(MemoryFoldersSnapshot(memoryFolders, memoryFolderItems))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
