package com.belvavan.backyapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object BackupRepository {

    /**
     * Moves a folder under parentId. A null or blank parentId sends no parent at all. On success
     * this returns the folders and items parsed from the desktop's reply.
     */
    suspend fun setMemoryFolderParent(
        desktopUrl: String,
        folderId: String,
        parentId: String?
    ): Result<MemoryFoldersSnapshot> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("action", "set_parent")
                // The id is trimmed so stray whitespace from input cannot miss the folder on the
                // desktop.
                put("folderId", folderId.trim())
                // A blank parent id is left out of the request.
                parentId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("parentId", it) }
            }
            val request = memoryFoldersRequestBuilder(desktopUrl)
                .post(RequestBody.create("application/json".toMediaType(), body.toString()))
                .build()
            val response = client.newCall(request).execute()
            // The dropped-device check runs before the status check, so that response is reported
            // as DeviceDroppedException and not as the generic status-code failure below.
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Set parent failed: ${response.code}"))
            }
            // A missing body is parsed as an empty object, which gives an empty snapshot. A body
            // that is not JSON throws, and the catch below turns that into a failure.
            val root = JSONObject(response.body?.string() ?: "{}")
            val foldersArr = root.optJSONArray("folders") ?: JSONArray()
            val itemsArr = root.optJSONArray("items") ?: JSONArray()
            val folders = ArrayList<MemoryFolder>()
            val items = ArrayList<MemoryFolderAlbum>()
            for (i in 0 until foldersArr.length()) {
                // getJSONObject throws if an element is not an object, so one bad entry fails the
                // whole call instead of being skipped.
                val o = foldersArr.getJSONObject(i)
                // A blank or absent parentId becomes null, making the folder a top-level one. A
                // blank or absent createdBy falls back to "desktop", and missing numbers read as
                // 0.
                folders.add(
                    MemoryFolder(
                        id = o.optString("id", ""),
                        title = o.optString("title", ""),
                        parentId = o.optString("parentId", "").takeIf { it.isNotBlank() },
                        createdBy = o.optString("createdBy", "desktop").ifBlank { "desktop" },
                        sortOrder = o.optInt("sortOrder", 0),
                        updatedAt = o.optLong("updatedAt", 0)
                    )
                )
            }
            for (i in 0 until itemsArr.length()) {
                val o = itemsArr.getJSONObject(i)
                items.add(
                    MemoryFolderAlbum(
                        folderId = o.optString("folderId", ""),
                        albumName = o.optString("albumName", ""),
                        addedAt = o.optLong("addedAt", 0)
                    )
                )
            }
            Result.success(MemoryFoldersSnapshot(folders, items))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Delete a memory folder on the desktop.
     */
    suspend fun deleteMemoryFolder(
        desktopUrl: String,
        folderId: String
    ): Result<MemoryFoldersSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().apply {
                put("action", "delete")
                put("folderId", folderId.trim())
            }
            val request = memoryFoldersRequestBuilder(desktopUrl)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response on every path, including the throws inside it.
            client.newCall(request).execute().use { response ->
                if (isTrustedDeviceDroppedResponse(response)) throw DeviceDroppedException()
                if (!response.isSuccessful) {
                    throw Exception("Delete folder failed: ${response.code}")
                }
                val root = JSONObject(response.body?.string() ?: "{}")
                val foldersArr = root.optJSONArray("folders") ?: JSONArray()
                val itemsArr = root.optJSONArray("items") ?: JSONArray()
                // The lists are presized to the array lengths, since every entry becomes exactly
                // one element.
                val folders = ArrayList<MemoryFolder>(foldersArr.length())
                for (i in 0 until foldersArr.length()) {
                    val o = foldersArr.getJSONObject(i)
                    folders.add(
                        MemoryFolder(
                            id = o.optString("id", ""),
                            title = o.optString("title", ""),
                            parentId = o.optString("parentId", "").takeIf { it.isNotBlank() },
                            createdBy = o.optString("createdBy", "desktop").ifBlank { "desktop" },
                            sortOrder = o.optInt("sortOrder", 0),
                            updatedAt = o.optLong("updatedAt", 0)
                        )
                    )
                }
                val items = ArrayList<MemoryFolderAlbum>(itemsArr.length())
                for (i in 0 until itemsArr.length()) {
                    val o = itemsArr.getJSONObject(i)
                    items.add(
                        MemoryFolderAlbum(
                            folderId = o.optString("folderId", ""),
                            albumName = o.optString("albumName", ""),
                            addedAt = o.optLong("addedAt", 0)
                        )
                    )
                }
                MemoryFoldersSnapshot(folders, items)
            }
        }
    }

    suspend fun setFolderDisplayName(desktopUrl: String, folder: String, displayName: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val baseUrl = desktopUrl.trimEnd('/')
                backyLog("Calling API: $baseUrl/folder-names (set display name)")
                val request = Request.Builder()
                    .url("$baseUrl/folder-names")
                    .apply {
                        // The device token header is added only when a token exists. Without one,
                        // the request goes out with no token header.
                        com.belvavan.backyapp.BackyAuth.getTrustedDeviceToken()?.let {
                            header("X-Backy-Device-Token", it)
                        }
                    }
                    .post(JSONObject().apply {
                        put("action", "set")
                        // folder and displayName are sent exactly as given, with no trimming.
                        put("folder", folder)
                        put("displayName", displayName)
                    }.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // Only the status matters here, and the response body is never read.
                client.newCall(request).execute().use { response ->
                    if (isTrustedDeviceDroppedResponse(response)) throw DeviceDroppedException()
                    if (!response.isSuccessful) {
                        throw Exception("Set display name failed: ${response.code}")
                    }
                }
            }
        }

    /**
     * Fetch a paginated list of favorited photos from the desktop server.
     */
    suspend fun fetchFavorites(
        desktopUrl: String,
        limit: Int = 100,
        offset: Int = 0
    ): Result<List<FavoriteItem>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url("${desktopUrl.trimEnd('/')}/favorites?limit=$limit&offset=$offset")
                    .get()
                    .build()
                client.newCall(request).execute().use { response ->
                    if (isTrustedDeviceDroppedResponse(response)) throw DeviceDroppedException()
                    if (!response.isSuccessful) {
                        throw Exception("Fetch favorites failed: ${response.code}")
                    }
                    val root = JSONObject(response.body?.string() ?: "{}")
                    val itemsArr = root.optJSONArray("items") ?: JSONArray()
                    // A reply without "items" yields an empty list, so an empty result does not by
                    // itself mean the request failed.
                    val favorites = ArrayList<FavoriteItem>(itemsArr.length())
                    for (i in 0 until itemsArr.length()) {
                        val o = itemsArr.getJSONObject(i)
                        favorites.add(
                            FavoriteItem(
                                folder = o.optString("folder", ""),
                                filename = o.optString("filename", ""),
                                addedAt = o.optLong("addedAt", 0),
                                isGif = o.optBoolean("isGif", false)
                            )
                        )
                    }
                    favorites
                }
            }
        }

    /**
     * Add a photo to favorites on the remote desktop.
     */
    suspend fun addFavorite(desktopUrl: String, folder: String, filename: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().apply {
                    put("action", "add")
                    put("folder", folder)
                    put("filename", filename)
                }
                val request = Request.Builder()
                    .url("${desktopUrl.trimEnd('/')}/favorites")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // Success means only a 2xx status, and any reply body is ignored.
                client.newCall(request).execute().use { response ->
                    if (isTrustedDeviceDroppedResponse(response)) throw DeviceDroppedException()
                    if (!response.isSuccessful) {
                        throw Exception("Add favorite failed: ${response.code}")
                    }
                }
            }
        }

    /**
     * Remove a photo from favorites on the remote desktop.
     */
    suspend fun removeFavorite(desktopUrl: String, folder: String, filename: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().apply {
                    put("action", "remove")
                    put("folder", folder)
                    put("filename", filename)
                }
                val request = Request.Builder()
                    .url("${desktopUrl.trimEnd('/')}/favorites")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // Success means only a 2xx status, and any reply body is ignored.
                client.newCall(request).execute().use { response ->
                    if (isTrustedDeviceDroppedResponse(response)) throw DeviceDroppedException()
                    if (!response.isSuccessful) {
                        throw Exception("Remove favorite failed: ${response.code}")
                    }
                }
            }
        }

    // ── People (face) ─────────────────────────────────────────────────────────

    suspend fun fetchFaceClusters(desktopUrl: String, folder: String): Result<List<FaceCluster>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // toHttpUrl throws on a malformed desktop URL, and runCatching turns that into a
                // failure. addQueryParameter percent-encodes the folder name, so spaces and '&' in
                // it cannot break the query.
                val url = "${desktopUrl.trimEnd('/')}/faces/clusters".toHttpUrl().newBuilder()
                    .addQueryParameter("folder", folder)
                    .build()
                val request = Request.Builder().url(url).get().build()
                client.newCall(request).execute().use { response ->
                    if (isTrustedDeviceDroppedResponse(response)) throw DeviceDroppedException()
                    if (!response.isSuccessful) {
                        throw Exception("Fetch face clusters failed: ${response.code}")
                    }
                    val root = JSONObject(response.body?.string() ?: "{}")
                    val clustersArr = root.optJSONArray("clusters") ?: JSONArray()
                    val clusters = ArrayList<FaceCluster>(clustersArr.length())
                    for (i in 0 until clustersArr.length()) {
                        val o = clustersArr.getJSONObject(i)
                        // Missing fields fall back to 0 or "", and a blank coverUrl becomes null
                        // so callers can tell there is no cover.
                        clusters.add(
                            FaceCluster(
                                o.optLong("id", 0),
                                o.optString("name", ""),
                                o.optInt("faceCount", 0),
                                o.optInt("photoCount", 0),
                                o.optString("coverUrl", "").takeIf { it.isNotBlank() }
                            )
                        )
                    }
                    clusters
                }
            }
        }

    /**
     * Fetch the photos and videos of a folder that belong to a face cluster.
     */
    suspend fun fetchFaceClusterMedia(
        desktopUrl: String,
        folder: String,
        clusterId: Long
    ): Result<List<BackedUpPageItem>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = "${desktopUrl.trimEnd('/')}/faces/cluster-media".toHttpUrl().newBuilder()
                    .addQueryParameter("folder", folder)
                    .addQueryParameter("clusterId", clusterId.toString())
                    .build()
                val request = Request.Builder().url(url).get().build()
                client.newCall(request).execute().use { response ->
                    if (isTrustedDeviceDroppedResponse(response)) throw DeviceDroppedException()
                    if (!response.isSuccessful) {
                        throw Exception("Fetch face cluster media failed: ${response.code}")
                    }
                    val root = JSONObject(response.body?.string() ?: "{}")
                    val itemsArr = root.optJSONArray("items") ?: JSONArray()
                    val media = ArrayList<BackedUpPageItem>(itemsArr.length())
                    for (i in 0 until itemsArr.length()) {
                        val o = itemsArr.getJSONObject(i)
                        // An item without its own folder is given the requested folder, so every
                        // item can still be located.
                        media.add(
                            BackedUpPageItem(
                                o.optString("folder", folder),
                                o.optString("filename", "")
                            )
                        )
                    }
                    media
                }
            }
        }
}
