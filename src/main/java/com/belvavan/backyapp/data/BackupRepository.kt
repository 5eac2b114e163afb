/*
 * Talks to the paired desktop over HTTP to list synced and backed-up media, search, manage
 * folders, memory folders, favorites and face clusters, read status and health, and upload media.
 * Each suspend method moves to Dispatchers.IO, builds an OkHttp request against the given
 * desktopUrl, runs it on BackyHttp.client, and parses the JSON body with org.json, filling absent
 * fields with defaults. Most calls first pass the response through isTrustedDeviceDroppedResponse,
 * which turns a verified 410 into DeviceDroppedException and records the dropped id in
 * droppedDeviceId. Most memory-folder edits end by refetching a whole snapshot through
 * fetchMemoryFoldersSnapshot, which tries /albums_hierarchy and falls back to /memory_folders.
 * Uploads hash the content URI in one pass, then stream it as multipart, and report every outcome
 * inside an UploadResult rather than as a Result failure.
 */
package com.belvavan.backyapp.data

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import com.belvavan.backyapp.BuildConfig
import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.toHealthHeaderValue
import com.belvavan.backyapp.remote.BackyHttp
import com.belvavan.backyapp.remote.DesktopSignalingIdStore
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only a Context, which is used for the device id, content resolver queries, the cache
 * directory and shared preferences. Apart from droppedDeviceId, the repository keeps no state
 * between calls.
 */
class BackupRepository(private val context: Context) {

    companion object {
        private const val TAG = "BackupRepository"
        private const val SEMANTIC_VIRTUAL_PATH_PREFIX = "semantic://virtual/"
        private const val SEMANTIC_INTERNAL_NAME_PREFIX = "__semantic__"
    }

    /**
     * One folder in the memory-folder tree. parentId is null for a root, and createdBy becomes
     * "desktop" when blank. sortOrder comes from the server, or from the folder's index in the
     * JSON array when the albums hierarchy is parsed.
     */
    data class MemoryFolder(
        val id: String,
        val title: String,
        val parentId: String?,
        val createdBy: String,
        val sortOrder: Int,
        val updatedAt: Long
    )

    /**
     * Links an album name to a memory folder. addedAt is the server's addedAt, or the folder's
     * updatedAt when built from the albums hierarchy.
     */
    data class MemoryFolderAlbum(
        val folderId: String,
        val albumName: String,
        val addedAt: Long
    )

    /**
     * Each method that returns this builds it from one whole response body, so callers get a full
     * replacement of folders and items rather than a change list.
     */
    data class MemoryFoldersSnapshot(
        val folders: List<MemoryFolder>,
        val items: List<MemoryFolderAlbum>
    )

    /**
     * Parsed from one /folders entry. displayName is null when the server sends it blank or leaves
     * it out, and the counts and size default to zero.
     */
    data class ServerFolder(
        val name: String,
        val displayName: String? = null,
        val path: String,
        val count: Int,
        val photoCount: Int = 0,
        val videoCount: Int = 0,
        val sizeBytes: Long = 0L
    )

    /**
     * folder defaults to "default" when the entry has none, and addedAt is read from the added_at
     * key.
     */
    data class FavoriteItem(
        val folder: String,
        val filename: String,
        val addedAt: Long
    )

    /**
     * A getter, so each use reads BackyHttp.client again rather than keeping the instance from
     * construction.
     */
    private val client: OkHttpClient get() = BackyHttp.client

    /** The device id sent with the request that the last trusted 410 answered. */
    @Volatile
    internal var droppedDeviceId: String? = null

    /**
     * A 410 is trusted only when it carries the persisted desktop id, its dev flag matches this app build,
     * and it answers a request sent under the device id in use.
     */
    private fun isTrustedDeviceDroppedResponse(response: Response): Boolean {
        // Only a 410 is considered. Any other status returns false without reading the headers.
        if (response.code != 410) return false
        // With no desktop id persisted there is nothing to compare against, so no 410 can be
        // trusted.
        val persistedDesktopId = DesktopSignalingIdStore.getPersistedOrNull(context) ?: return false
        val responseDesktopId = response.header("X-Backy-Desktop-Id")?.trim().orEmpty()
        // toBooleanStrictOrNull accepts only the exact strings "true" and "false". A missing or
        // differently spelled header ends the check here, before the warning below is logged.
        val responseIsDev = response.header("X-Backy-Dev")?.trim()?.toBooleanStrictOrNull() ?: return false
        // Example: a release build (IS_DEV false) that receives X-Backy-Dev: false and a desktop
        // id equal to the persisted one trusts the reply. The same reply with X-Backy-Dev: true is
        // rejected and logged.
        val trusted = responseIsDev == BuildConfig.IS_DEV && responseDesktopId == persistedDesktopId
        if (!trusted) {
            Log.w(
                TAG,
                "Ignoring untrusted 410: expectedDesktopId=$persistedDesktopId responseDesktopId=$responseDesktopId appIsDev=${BuildConfig.IS_DEV} responseIsDev=$responseIsDev"
            )
        }
        // A 410 to a request sent under an id this phone has left since ("Register as new device")
        // is an answer for that old id, and does not drop the id in use.
        val sentDeviceId = response.request.header("X-Backy-Device-Id")
        // Both the trust check and the sent-id match must pass. droppedDeviceId is written only
        // here, so it always names an id that was current when the 410 arrived.
        if (!trusted || sentDeviceId != DeviceIdManager.getOrCreateDeviceId(context)) return false
        droppedDeviceId = sentDeviceId
        return true
    }

    /**
     * Asks the desktop to repair [deviceIdToRepair].
     */
    suspend fun callRepair(desktopUrl: String, deviceIdToRepair: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The id is trimmed before encoding, so surrounding spaces never reach the query
            // string.
            val encoded = URLEncoder.encode(deviceIdToRepair.trim(), "UTF-8")
            val request = Request.Builder()
                .url("$desktopUrl/devices/repair?device=$encoded")
                .post(ByteArray(0).toRequestBody())
                .build()
            // This response is not passed through isTrustedDeviceDroppedResponse, so a 410 here is
            // just another failure code.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("Repair failed: ${response.code}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchSyncList(desktopUrl: String, totalCount: Int? = null, mediaId: Long? = null): Result<List<SyncItem>> = withContext(Dispatchers.IO) {
        try {
            // Example: mediaId 42 requests /sync?limit=1000&media_id=42. Without a mediaId the
            // query is only limit=1000.
            val query = if (mediaId == null) "" else "&media_id=$mediaId"
            val requestBuilder = Request.Builder()
                .url("$desktopUrl/sync?limit=1000$query")
                .get()

            // The header is sent only for a positive count. Null, zero and negative values are
            // left out.
            totalCount
                ?.takeIf { it > 0 }
                ?.let { requestBuilder.addHeader("X-Backy-Total-Count", it.toString()) }

            val request = requestBuilder.build()
            val response = client.newCall(request).execute()
            // The dropped check comes before the success check; otherwise a trusted 410 would fall
            // into the generic failure below.
            if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Sync failed: ${response.code}"))
            }
            // A null body parses as an empty object and yields an empty list rather than an error.
            // Malformed JSON throws and is caught below.
            val json = JSONObject(response.body?.string() ?: "{}")
            val items = json.optJSONArray("items") ?: JSONArray()
            val list = mutableListOf<SyncItem>()
            for (i in 0 until items.length()) {
                // getJSONObject throws on an entry that is not an object, which fails the whole
                // call. Missing fields inside an entry default to 0 or an empty string.
                val obj = items.getJSONObject(i)
                list.add(
                    SyncItem(
                        id = obj.optLong("id", 0),
                        filename = obj.optString("filename", ""),
                        originalName = obj.optString("original_name", ""),
                        receivedAt = obj.optLong("received_at", 0),
                        mediaId = obj.optLong("media_id", 0),
                        originalDateAdded = obj.optLong("original_date_added", 0),
                        durationMs = obj.optLong("duration_ms", 0)
                    )
                )
            }
            Result.success(list)
        } catch (e: Exception) {
            Log.e(TAG, "fetchSyncList error", e)
            Result.failure(e)
        }
    }

    /**
     * Fetches the full backed-up list by paging [fetchBackedUpPage] until a page returns
     * fewer items than the page size.
     */
    suspend fun fetchAllBackedUp(desktopUrl: String): Result<List<BackedUpPageItem>> = withContext(Dispatchers.IO) {
        // Example with 2,350 items: requests at offsets 0, 1000 and 2000 return 1000, 1000 and 350
        // items, and the short last page stops the loop. With exactly 2,000 items, a third request
        // returns nothing and ends it.
        val all = mutableListOf<BackedUpPageItem>()
        val limit = 1000
        var offset = 0
        while (true) {
            // No folder argument is passed, so every page comes from fetchBackedUpPage's "default"
            // folder.
            val pageResult = fetchBackedUpPage(desktopUrl, offset, limit)
            if (pageResult.isFailure) {
                // A failed page throws away the items gathered so far and returns that page's
                // exception.
                return@withContext Result.failure(pageResult.exceptionOrNull()!!)
            }
            val page = pageResult.getOrThrow()
            all.addAll(page)
            if (page.size < limit) break
            offset += limit
        }
        return@withContext Result.success(all)
    }

    /**
     * Searches backed-up items on the desktop for [query].
     * Searches backed-up media in one folder or globally. Returns Result; failure code 503 means search unavailable.
     */
    suspend fun searchBackedUp(
        desktopUrl: String,
        query: String,
        folder: String = "default",
        limit: Int = 200,
        global: Boolean = false,
    ): Result<List<BackedUpPageItem>> = withContext(Dispatchers.IO) {
        return@withContext try {
            // A global search replaces the folder parameter with scope=global, so folder is
            // ignored. Example: a global search for "cat" requests
            // /search?q=cat&scope=global&limit=200.
            val folderParam = if (global) "&scope=global" else "&folder=${URLEncoder.encode(folder, "UTF-8")}"
            val request = Request.Builder()
                .url("$desktopUrl/search?q=${URLEncoder.encode(query, "UTF-8")}$folderParam&limit=$limit")
                .get()
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            // 503 is mapped to SearchUnavailableException ahead of the generic check, so callers
            // can tell it apart from other failures.
            if (response.code == 503) {
                return@withContext Result.failure(SearchUnavailableException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Search failed: ${response.code}"))
            }
            val bodyStr = response.body?.string() ?: "{}"
            val json = JSONObject(bodyStr)
            val itemsArray = json.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<BackedUpPageItem>()
            for (i in 0 until itemsArray.length()) {
                val o = itemsArray.getJSONObject(i)
                // The arguments are positional, so their order must match BackedUpPageItem's
                // constructor. A blank or missing folder becomes null.
                items.add(
                    BackedUpPageItem(
                        o.optLong("id", 0L),
                        o.optLong("media_id", 0L),
                        o.optString("filename", ""),
                        o.optString("original_name", ""),
                        o.optLong("received_at", 0L),
                        o.optLong("original_date_added", 0L),
                        o.optLong("duration_ms", 0L),
                        o.optString("folder", "").takeIf { it.isNotBlank() }
                    )
                )
            }
            Result.success(items)
        } catch (e: Exception) {
            Log.e(TAG, "searchBackedUp error", e)
            Result.failure(e)
        }
    }

    /**
     * Fetches the backup folders known to the desktop.
     */
    suspend fun fetchFolders(desktopUrl: String, forceFresh: Boolean = false): Result<List<ServerFolder>> = withContext(Dispatchers.IO) {
        try {
            // A timestamp query parameter keeps caches from serving a stale folder list.
            val cacheBuster = if (forceFresh) "?_=${System.currentTimeMillis()}" else ""
            val requestBuilder = Request.Builder()
                .url("$desktopUrl/folders$cacheBuster")
                .get()

            val response = client.newCall(requestBuilder.build()).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) return@withContext Result.failure(Exception("Folders failed: ${response.code}"))

            // Missing counts default to 0, and a blank displayName becomes null so callers can
            // fall back to name.
            val json = JSONObject(response.body?.string() ?: "{}")
            val foldersArray = json.optJSONArray("folders") ?: JSONArray()
            val folders = mutableListOf<ServerFolder>()
            for (i in 0 until foldersArray.length()) {
                val obj = foldersArray.getJSONObject(i)
                folders.add(
                    ServerFolder(
                        name = obj.optString("name", ""),
                        displayName = obj.optString("displayName", "").ifBlank { null },
                        path = obj.optString("path", ""),
                        count = obj.optInt("count", 0),
                        photoCount = obj.optInt("photoCount", 0),
                        videoCount = obj.optInt("videoCount", 0),
                        sizeBytes = obj.optLong("sizeBytes", 0L),
                    )
                )
            }

            Result.success(folders)
        } catch (e: Exception) {
            Log.e(TAG, "fetchFolders error", e)
            Result.failure(e)
        }
    }

    suspend fun fetchBackedUpPage(
        desktopUrl: String,
        offset: Int,
        limit: Int,
        folder: String = "default",
    ): Result<List<BackedUpPageItem>> = withContext(Dispatchers.IO) {
        try {
            // The folder is URL-encoded, so a name with spaces or '&' stays one query value;
            // example: "my pics" is sent as folder=my+pics.
            val encodedFolder = URLEncoder.encode(folder, "UTF-8")
            val request = Request.Builder()
                .url("$desktopUrl/backed_up?folder=$encodedFolder&offset=$offset&limit=$limit")
                .get()
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    Exception("Backed up list failed: ${response.code}")
                )
            }
            val body = response.body?.string() ?: "{}"
            val json = JSONObject(body)
            val items = json.optJSONArray("items") ?: JSONArray()
            val list = (0 until items.length()).map { i ->
                val o = items.getJSONObject(i)
                BackedUpPageItem(
                    id = o.optLong("id", 0L),
                    mediaId = o.optLong("media_id", 0L),
                    filename = o.optString("filename", ""),
                    originalName = o.optString("original_name", ""),
                    receivedAtUnix = o.optLong("received_at", 0L),
                    originalDateAdded = o.optLong("original_date_added", 0L),
                    durationMs = o.optLong("duration_ms", 0L)
                )
            }
            Result.success(list)
        } catch (e: Exception) {
            Log.e(TAG, "fetchBackedUpPage error", e)
            Result.failure(e)
        }
    }

    /**
     * Every /memory_folders request starts from this builder, so each one carries
     * X-Backy-Device-Id. Callers that need query parameters replace the URL but keep the header.
     */
    private fun memoryFoldersRequestBuilder(desktopUrl: String): Request.Builder {
        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
        return Request.Builder().url("$desktopUrl/memory_folders")
            .addHeader("X-Backy-Device-Id", deviceId)
    }

    /**
     * Turns an /albums_hierarchy body into the same snapshot shape the /memory_folders endpoint
     * returns, so callers see one format whichever endpoint answered.
     */
    private fun parseMemoryFoldersSnapshotFromAlbumsHierarchy(raw: String): MemoryFoldersSnapshot {
        val root = JSONObject(raw)
        val folderTree = root.optJSONObject("folders") ?: JSONObject()
        val semanticTree = root.optJSONObject("semantic") ?: JSONObject()
        val semanticFolders = semanticTree.optJSONArray("folders") ?: JSONArray()
        // The semantic tree wins whenever it has any folders.
        val selectedTree = if (semanticFolders.length() > 0) semanticTree else folderTree
        // A missing folders or members array in the chosen tree is treated as empty, giving an
        // empty snapshot rather than an error.
        val folders = selectedTree.optJSONArray("folders") ?: JSONArray()
        val members = selectedTree.optJSONArray("members") ?: JSONArray()

        // Maps each sub folder to the first folder that lists it as a member.
        val parentByFolderId = LinkedHashMap<String, String>()
        for (i in 0 until members.length()) {
            val member = members.optJSONObject(i) ?: continue
            // Both camelCase and snake_case keys are read. The snake_case value is used only when
            // the camelCase key is absent.
            val folderId = member.optString("folderId", member.optString("folder_id", "")).trim()
            val subFolderId = member.optString("subFolderId", member.optString("sub_folder_id", "")).trim()
            if (folderId.isEmpty() || subFolderId.isEmpty()) continue
            // Example: members A→C and then B→C leave C under A; the later B entry is ignored.
            if (!parentByFolderId.containsKey(subFolderId)) {
                parentByFolderId[subFolderId] = folderId
            }
        }

        val memoryFolders = mutableListOf<MemoryFolder>()
        val memoryFolderItems = mutableListOf<MemoryFolderAlbum>()
        // Folders without an id are skipped, but sortOrder still uses the raw index i. Example: if
        // the second entry lacks an id, the third still gets sortOrder 2, so gaps can appear.
        for (i in 0 until folders.length()) {
            val folder = folders.optJSONObject(i) ?: continue
            val id = folder.optString("id", "").trim()
            val name = folder.optString("name", "").trim()
            if (id.isEmpty()) continue
            // The title tries displayName, then display_name when that key is absent, then name,
            // then id. Example: {id: "f1", name: ""} with no display keys gives the title "f1".
            val title =
                folder.optString("displayName", folder.optString("display_name", "")).trim().ifEmpty { name.ifEmpty { id } }
            val fullPath = folder.optString("fullPath", folder.optString("full_path", "")).trim()
            val updatedAt = folder.optLong("updatedAt", 0L)
            // A folder that no member lists as a sub folder gets a null parentId and is a root.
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

            // Semantic and unnamed folders still appear in folders but get no album item. Every
            // other folder becomes an item whose albumName is its own name and whose addedAt is
            // its updatedAt.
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

    suspend fun fetchMemoryFoldersSnapshot(desktopUrl: String): Result<MemoryFoldersSnapshot> = withContext(
        Dispatchers.IO) {
        try {
            // The device id is read here for the hierarchy request; the fallback request reads it
            // again through memoryFoldersRequestBuilder.
            val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
            val hierarchyRequest = Request.Builder()
                .url("$desktopUrl/albums_hierarchy")
                .addHeader("X-Backy-Device-Id", deviceId)
                .get()
                .build()
            val hierarchyResponse = client.newCall(hierarchyRequest).execute()
            // A trusted 410 from the first endpoint returns at once, without trying the fallback.
            if (isTrustedDeviceDroppedResponse(hierarchyResponse)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            // Any other status that is not a success, 404 included, moves on to /memory_folders
            // instead of failing.
            if (hierarchyResponse.isSuccessful) {
                val raw = hierarchyResponse.body?.string() ?: "{}"
                return@withContext Result.success(parseMemoryFoldersSnapshotFromAlbumsHierarchy(raw))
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
            // This endpoint already uses the flat snapshot shape, so parentId, sortOrder and
            // addedAt are read directly rather than derived as the hierarchy parser does.
            val folders = json.optJSONArray("folders") ?: JSONArray()
            val items = json.optJSONArray("items") ?: JSONArray()

            val memoryFolders = mutableListOf<MemoryFolder>()
            val memoryFolderItems = mutableListOf<MemoryFolderAlbum>()
            for (i in 0 until folders.length()) {
                // getJSONObject throws on an entry that is not an object; the catch below then
                // fails the whole fetch.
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
            // Unlike most calls here, this method does not log its failures.
            Result.failure(e)
        }
    }

    /**
     * Sends action "create". The reply body is parsed as a whole snapshot, except on 409, where a
     * separate fetch supplies it.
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
            // A null or blank clientFolderId is left out, so no id is sent; the same rule applies
            // to parentId on the next line.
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
                // The refetch makes its own requests, so it can itself return
                // DeviceDroppedException or use the /memory_folders fallback.
                return@withContext fetchMemoryFoldersSnapshot(desktopUrl)
            }

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    Exception("Create memory folder failed: ${response.code}")
                )
            }

            // Parsing mirrors the fallback in fetchMemoryFoldersSnapshot: a blank parentId becomes
            // null and a blank createdBy becomes "desktop".
            val body = response.body?.string() ?: "{}"
            val payload = JSONObject(body)
            val folders = payload.optJSONArray("folders") ?: JSONArray()
            val items = payload.optJSONArray("items") ?: JSONArray()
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

    /**
     * The reply body of the add request is not read. On success the result comes from a fresh
     * fetchMemoryFoldersSnapshot, so a successful add can still end in a failed Result if that
     * fetch fails.
     */
    suspend fun addMemoryAlbumToFolder(desktopUrl: String, folderId: String, albumName: String): Result<MemoryFoldersSnapshot> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("action", "add_album")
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
                return@withContext Result.failure(Exception("Add to memory folder failed: ${response.code}"))
            }
            fetchMemoryFoldersSnapshot(desktopUrl)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** DELETE /memory_folders?folderId=&albumName= */
    suspend fun removeMemoryAlbumFromFolder(desktopUrl: String, folderId: String, albumName: String): Result<MemoryFoldersSnapshot> = withContext(Dispatchers.IO) {
        try {
            // Example: folderId "a b" and albumName "x&y" encode to folderId=a+b&albumName=x%26y.
            val encFolder = URLEncoder.encode(folderId.trim(), "UTF-8")
            val encAlbum = URLEncoder.encode(albumName.trim(), "UTF-8")
            // The builder's URL is replaced to add the query string, while the device header from
            // memoryFoldersRequestBuilder stays on the request.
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
            fetchMemoryFoldersSnapshot(desktopUrl)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun renameMemoryFolder(desktopUrl: String, folderId: String, title: String): Result<MemoryFoldersSnapshot> = withContext(Dispatchers.IO) {
        try {
            // Both the id and the new title are trimmed. A title that is empty after trimming is
            // still sent.
            val json = JSONObject().apply {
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

    /**
     * Unlike add, remove and rename, this method reads the snapshot straight from the POST reply
     * rather than refetching it.
     */
    suspend fun setMemoryFolderParent(
        desktopUrl: String,
        folderId: String,
        parentId: String?
    ): Result<MemoryFoldersSnapshot> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("action", "set_parent")
                put("folderId", folderId.trim())
                // A blank parent id is left out of the request.
                parentId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("parentId", it) }
            }
            val request = memoryFoldersRequestBuilder(desktopUrl)
                .post(RequestBody.create("application/json".toMediaType(), body.toString()))
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Set parent failed: ${response.code}"))
            }
            // Parsing matches createMemoryFolder. Here takeIf { isNotBlank } has the same effect
            // as ifBlank { null } there.
            val root = JSONObject(response.body?.string() ?: "{}")
            val foldersArr = root.optJSONArray("folders") ?: JSONArray()
            val itemsArr = root.optJSONArray("items") ?: JSONArray()
            val folders = ArrayList<MemoryFolder>()
            val items = ArrayList<MemoryFolderAlbum>()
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
        try {
            val encoded = URLEncoder.encode(folderId.trim(), "UTF-8")
            val request = memoryFoldersRequestBuilder(desktopUrl)
                .url("$desktopUrl/memory_folders?folderId=$encoded")
                .delete()
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            // A 404 is handled like a success, so deleting a folder that is already gone on the
            // desktop still returns the current snapshot.
            if (response.code == 404 || response.isSuccessful) {
                return@withContext fetchMemoryFoldersSnapshot(desktopUrl)
            }
            return@withContext Result.failure(Exception("Delete memory folder failed: ${response.code}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** POST /folder_display_name with `{folder, displayName}`. */
    suspend fun setFolderDisplayName(desktopUrl: String, folder: String, displayName: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // folder is sent as given and only displayName is trimmed. This request adds no
                // X-Backy-Device-Id header itself.
                val body = JSONObject().apply {
                    put("folder", folder)
                    put("displayName", displayName.trim())
                }.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("$desktopUrl/folder_display_name")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("Set folder name failed: ${response.code}"))
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Fetch a paginated list of favorited photos from the desktop server.
     *
     * The parameter order is limit, then offset, the reverse of fetchBackedUpPage.
     */
    suspend fun fetchFavorites(
        desktopUrl: String,
        limit: Int = 100,
        offset: Int = 0
    ): Result<List<FavoriteItem>> =
        withContext(Dispatchers.IO) {
            try {
                // Example: the defaults request /favorites?limit=100&offset=0.
                val request = Request.Builder()
                    .url("$desktopUrl/favorites?limit=$limit&offset=$offset")
                    .get()
                    .build()
                val response = client.newCall(request).execute()
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                if (!response.isSuccessful) {
                    return@withContext Result.failure(
                        Exception("Favorites failed: ${response.code}")
                    )
                }
                val body = response.body?.string() ?: "{}"
                val json = JSONObject(body)
                val items = json.optJSONArray("items") ?: JSONArray()
                val list = (0 until items.length()).map { i ->
                    val o = items.getJSONObject(i)
                    FavoriteItem(
                        folder = o.optString("folder", "default"),
                        filename = o.optString("filename", ""),
                        addedAt = o.optLong("added_at", 0L)
                    )
                }
                Result.success(list)
            } catch (e: Exception) {
                Log.e(TAG, "fetchFavorites error", e)
                Result.failure(e)
            }
        }

    /**
     * Add a photo to favorites on the remote desktop.
     *
     * Posts one favorite entry to the desktop and reports only success or failure, with no response
     * data.
     */
    suspend fun addFavorite(desktopUrl: String, folder: String, filename: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val json = JSONObject().apply {
                    // Only an empty folder becomes "default"; a folder made of spaces is sent as
                    // it is.
                    put("folder", folder.ifEmpty { "default" })
                    put("filename", filename)
                }
                val body = json.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("$desktopUrl/favorites")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                if (response.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Add favorite failed: ${response.code}"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "addFavorite error", e)
                Result.failure(e)
            }
        }

    /**
     * Remove a photo from favorites on the remote desktop.
     *
     * Removes media from Favorites via DELETE /favorites.
     */
    suspend fun removeFavorite(desktopUrl: String, folder: String, filename: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            return@withContext try {
                // Both values are URL-encoded because they go in the query string of a DELETE that
                // has no body.
                val encFolder = URLEncoder.encode(folder.ifEmpty { "default" }, "UTF-8")
                val encFilename = URLEncoder.encode(filename, "UTF-8")
                val request = Request.Builder()
                    .url("$desktopUrl/favorites?folder=$encFolder&filename=$encFilename")
                    .delete()
                    .build()
                val response = client.newCall(request).execute()
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("Remove favorite failed: ${response.code}"))
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Log.e(TAG, "removeFavorite error", e)
                Result.failure(e)
            }
        }

    // ── People (face) ─────────────────────────────────────────────────────────

    suspend fun fetchFaceClusters(desktopUrl: String, folder: String): Result<List<FaceCluster>> =
        withContext(Dispatchers.IO) {
            // Builds folder-scoped clusters. Each entry gets a thumbnail path and URL and a source
            // list, then the list is sorted so the largest clusters come first.
            try {
                val encodedFolder = URLEncoder.encode(folder, "UTF-8")
                val request = Request.Builder()
                    .url("$desktopUrl/api/faces/clusters?folder=$encodedFolder")
                    .get()
                    .build()
                val response = client.newCall(request).execute()
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("Face clusters failed: ${response.code}"))
                }
                val body = response.body?.string() ?: "{}"
                val json = JSONObject(body)
                val clusters = json.optJSONArray("clusters") ?: JSONArray()
                // Sorting is by count, largest first, with ties put in ascending clusterId order.
                // Example: counts 5 (id 9), 5 (id 3) and 2 (id 1) come out as ids 3, 9, 1.
                val list = (0 until clusters.length()).map { i ->
                    val o = clusters.getJSONObject(i)
                    // The server's bestFaceThumbPath is used when it is not blank. Otherwise
                    // extractFaceThumbPathFromUrl derives a path from bestFaceThumbnailUrl and the
                    // folder.
                    val bestFaceThumbPath = o.optString("bestFaceThumbPath", "").ifBlank {
                        extractFaceThumbPathFromUrl(
                            o.optString("bestFaceThumbnailUrl", ""),
                            folder
                        )
                    }
                    // Filenames are trimmed and blank ones are dropped before the fallback below
                    // is considered.
                    val sourceFilenames = buildList {
                        val arr = o.optJSONArray("sourceFilenames")
                        if (arr != null) {
                            for (j in 0 until arr.length()) {
                                val filename = arr.optString(j, "").trim()
                                if (filename.isNotEmpty()) add(filename)
                            }
                        }
                        // Without source filenames, the original media id stands in for them
                        if (isEmpty()) {
                            val fallbackMediaId = o.optString("originalMediaId", "").trim()
                            if (fallbackMediaId.isNotEmpty()) add(fallbackMediaId)
                        }
                    }
                    // The URL from buildFaceThumbnailUrl is preferred, and the server's
                    // bestFaceThumbnailUrl is used only when that comes back blank. count is
                    // raised to at least the number of source filenames and at least 1. Example:
                    // count 2 with 5 filenames gives 5, and count 0 with none gives 1.
                    FaceCluster(
                        clusterId = o.optLong("clusterId", 0L),
                        bestFaceThumbnailUrl = buildFaceThumbnailUrl(
                            desktopUrl = desktopUrl,
                            deviceId = DeviceIdManager.getOrCreateDeviceId(context),
                            folder = folder,
                            thumbPath = bestFaceThumbPath
                        ).ifBlank { o.optString("bestFaceThumbnailUrl", "") },
                        bestFaceThumbPath = bestFaceThumbPath,
                        originalMediaId = o.optString("originalMediaId", ""),
                        count = o.optInt("count", 0).coerceAtLeast(sourceFilenames.size.coerceAtLeast(1)),
                        sourceFilenames = sourceFilenames,
                        displayName = o.optString("displayName", "").trim()
                    )
                }.sortedWith(compareByDescending<FaceCluster> { it.count }.thenBy { it.clusterId })
                Result.success(list)
            } catch (e: Exception) {
                Log.e(TAG, "fetchFaceClusters error", e)
                Result.failure(e)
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
            try {
                // A cluster id of zero or less returns an empty list without making any request.
                if (clusterId <= 0L) return@withContext Result.success(emptyList())
                // HttpUrl building encodes the folder as a query value. The string fallback is
                // used only when the trimmed base URL does not parse, and it encodes the folder
                // with URLEncoder instead.
                val baseHttpUrl = desktopUrl.trimEnd('/').toHttpUrlOrNull()
                val requestUrl = if (baseHttpUrl != null) {
                    baseHttpUrl.newBuilder()
                        .addPathSegments("api/faces/cluster/$clusterId/media")
                        .addQueryParameter("folder", folder)
                        .build()
                        .toString()
                } else {
                    val encodedFolder = URLEncoder.encode(folder, "UTF-8")
                    desktopUrl.trimEnd('/') + "/api/faces/cluster/$clusterId/media?folder=$encodedFolder"
                }
                val request = Request.Builder().url(requestUrl).get().build()
                val response = client.newCall(request).execute()
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("Face cluster media failed: ${response.code}"))
                }
                val body = response.body?.string() ?: "{}"
                val json = JSONObject(body)
                val items = json.optJSONArray("items") ?: JSONArray()
                // mapNotNull with optJSONObject skips entries that are not objects instead of
                // failing, unlike the getJSONObject loops elsewhere.
                val list = (0 until items.length()).mapNotNull { i ->
                    val o = items.optJSONObject(i) ?: return@mapNotNull null
                    // folder falls back to the requested folder when the key is missing. An
                    // explicit blank value becomes null.
                    BackedUpPageItem(
                        id = o.optLong("id", 0L),
                        mediaId = o.optLong("media_id", 0L),
                        filename = o.optString("filename", ""),
                        originalName = o.optString("original_name", ""),
                        receivedAtUnix = o.optLong("received_at", 0L),
                        originalDateAdded = o.optLong("original_date_added", 0L),
                        durationMs = o.optLong("duration_ms", 0L),
                        folder = o.optString("folder", folder).ifBlank { null }
                    )
                }
                Result.success(list)
            } catch (e: Exception) {
                Log.e(TAG, "fetchFaceClusterMedia error", e)
                Result.failure(e)
            }
        }

    /**
     * Every public call here switches to Dispatchers.IO before any request, so callers may
     * invoke them from the main thread; failures come back inside the Result.
     *
     * A negative offset is sent as 0. The limit is sent only when it is positive; otherwise the server
     * picks the page size.
     */
    suspend fun fetchGlobalFaceClusters(
        desktopUrl: String,
        offset: Int,
        limit: Int? = null,
    ): Result<GlobalFaceClusterPage> = withContext(Dispatchers.IO) {
        try {
            // Example: offset -5 and limit 50 give ?offset=0&limit=50. A null or zero limit gives
            // only ?offset=0.
            val httpUrl = "$desktopUrl/api/faces/global/clusters".toHttpUrlOrNull()?.newBuilder()
                ?.addQueryParameter("offset", offset.coerceAtLeast(0).toString())
                ?.also { builder ->
                    if (limit != null && limit > 0) {
                        builder.addQueryParameter("limit", limit.toString())
                    }
                }
                ?.build()
            // The string fallback, used when the URL does not parse, never carries a limit.
            val requestUrl = httpUrl?.toString()
                ?: "$desktopUrl/api/faces/global/clusters?offset=${offset.coerceAtLeast(0)}"
            val requestBuilder = Request.Builder()
                .url(requestUrl)
                .get()

            val response = client.newCall(requestBuilder.build()).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Global face clusters failed: ${response.code}"))
            }

            val body = response.body?.string() ?: "{}"
            val envelope = JSONObject(body)
            val clustersArray = envelope.optJSONArray("clusters") ?: JSONArray()
            val clusters = mutableListOf<FaceCluster>()
            // The device id is read once per page and reused for every thumbnail URL and
            // preference key below.
            val deviceId = DeviceIdManager.getOrCreateDeviceId(context)

            for (i in 0 until clustersArray.length()) {
                val obj = clustersArray.getJSONObject(i)
                val bestFacePath = obj.optString("bestFaceThumbPath", "")
                val sourceFilenamesArr = obj.optJSONArray("sourceFilenames")
                val sourceFilenames = mutableListOf<String>()
                if (sourceFilenamesArr != null) {
                    for (j in 0 until sourceFilenamesArr.length()) {
                        val fileName = sourceFilenamesArr.optString(j, "").trim()
                        if (fileName.isNotEmpty()) sourceFilenames.add(fileName)
                    }
                }
                // A representative needs a thumbPath that is not blank after trimming. Entries
                // that are not objects, or have no path, are skipped.
                val representativesArr = obj.optJSONArray("representatives")
                val representatives = mutableListOf<FaceRepresentative>()
                if (representativesArr != null) {
                    for (j in 0 until representativesArr.length()) {
                        val repObj = representativesArr.optJSONObject(j) ?: continue
                        val thumbPath = repObj.optString("thumbPath", "").trim()
                        if (thumbPath.isEmpty()) continue
                        representatives.add(
                            FaceRepresentative(
                                thumbPath = thumbPath,
                                thumbnailUrl = buildGlobalFaceThumbnailUrl(desktopUrl, deviceId, thumbPath)
                            )
                        )
                    }
                }
                val bestFaceThumbnailUrl = buildGlobalFaceThumbnailUrl(desktopUrl, deviceId, bestFacePath)
                // The best face is added last. If a representative already has the same path,
                // distinctBy below keeps that earlier row.
                if (bestFacePath.isNotBlank()) {
                    representatives.add(
                        FaceRepresentative(
                            thumbPath = bestFacePath,
                            thumbnailUrl = bestFaceThumbnailUrl
                        )
                    )
                }

                // distinctBy keeps the first row for each thumbPath, so the server's order of
                // representatives is preserved.
                val representativeRows = representatives.distinctBy { it.thumbPath }
                // globalPersonId is preferred. clusterId is read only when that key is absent, and
                // 0 is used when both are missing.
                val clusterId = obj.optLong("globalPersonId", obj.optLong("clusterId", 0L))
                // Preferences are read for each cluster using a key built from the device id and
                // the cluster id; example: cluster 42 uses
                // global_face_representative_<deviceId>_42.
                val prefs = context.getSharedPreferences("backy_ui", Context.MODE_PRIVATE)
                // A representative previously chosen by the user takes precedence over the server's best face.
                val selectedRepresentativeThumb = prefs.getString(
                    "global_face_representative_${deviceId}_$clusterId",
                    null
                )
                // A stored path that matches no representative row is ignored, and the best face
                // is used instead.
                val selectedRepresentative = representativeRows.find { it.thumbPath == selectedRepresentativeThumb }
                // With no selection, a blank built URL falls back to the server's
                // bestFaceThumbnailUrl.
                val finalThumbUrl = selectedRepresentative?.thumbnailUrl ?: bestFaceThumbnailUrl.ifBlank {
                    obj.optString("bestFaceThumbnailUrl", "")
                }
                val finalThumbPath = selectedRepresentative?.thumbPath ?: bestFacePath

                // count is raised to at least 1 but, unlike fetchFaceClusters, not to the number
                // of source filenames.
                clusters.add(
                    FaceCluster(
                        clusterId = clusterId,
                        bestFaceThumbnailUrl = finalThumbUrl,
                        bestFaceThumbPath = finalThumbPath,
                        originalMediaId = obj.optString("originalMediaId", ""),
                        count = obj.optInt("count", 0).coerceAtLeast(1),
                        sourceFilenames = sourceFilenames,
                        representatives = representativeRows,
                        displayName = obj.optString("displayName", "").trim()
                    )
                )
            }
            // Sorting covers this page only; rows from other pages are not merged here.
            clusters.sortWith(compareByDescending<FaceCluster> { it.count }.thenBy { it.clusterId })

            // Envelope fields are used when present. Example: offset -5, twelve clusters and no
            // envelope fields give offset 0, limit 12, total 12 and hasMore false.
            val page = GlobalFaceClusterPage(
                clusters = clusters,
                offset = envelope.optInt("offset", offset.coerceAtLeast(0)),
                limit = envelope.optInt("limit", clusters.size.coerceAtLeast(1)),
                total = envelope.optInt("total", offset.coerceAtLeast(0) + clusters.size),
                hasMore = envelope.optBoolean("hasMore", false)
            )
            Result.success(page)
        } catch (e: Exception) {
            Log.e(TAG, "fetchGlobalFaceClusters error", e)
            Result.failure(e)
        }
    }

    /** POST /api/faces/global/name — persists person display name. */
    suspend fun setGlobalFaceName(
        desktopUrl: String,
        globalPersonId: Long,
        displayName: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // globalPersonId is sent as a JSON number and the name is trimmed. An empty name is
            // still posted.
            val body = JSONObject().apply {
                put("globalPersonId", globalPersonId)
                put("displayName", displayName.trim())
            }
            val request = Request.Builder()
                .url("$desktopUrl/api/faces/global/name")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Set global face name failed: ${response.code}"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "setGlobalFaceName error", e)
            Result.failure(e)
        }
    }

    /**
     * Returns null unless albumId and filename are both non-blank after trimming. The other fields
     * try the snake_case key first and the camelCase key only when it is absent, for example
     * media_id and then mediaId.
     */
    private fun parseFaceMediaRef(obj: JSONObject): FaceMediaRef? {
        val albumId = obj.optString("albumId", "").trim()
        val fileName = obj.optString("filename", "").trim()
        if (albumId.isEmpty() || fileName.isEmpty()) return null
        val id = obj.optLong("id", 0L)
        val mediaId = obj.optLong("media_id", obj.optLong("mediaId", 0L))
        val originalName = obj.optString("original_name", obj.optString("originalName", ""))
        val receivedAt = obj.optLong("received_at", obj.optLong("receivedAt", 0L))
        val originalDateAdded =
            obj.optLong("original_date_added", obj.optLong("originalDateAdded", 0L))
        val durationMs = obj.optLong("duration_ms", obj.optLong("durationMs", 0L))
        return FaceMediaRef(
            albumId = albumId,
            filename = fileName,
            id = id,
            mediaId = mediaId,
            originalName = originalName,
            receivedAtUnix = receivedAt,
            originalDateAdded = originalDateAdded,
            durationMs = durationMs,
        )
    }

    /**
     * The person id goes into the path as a plain number. Results are FaceMediaRef rows, so they
     * keep albumId alongside each filename.
     */
    suspend fun fetchGlobalFaceMedia(
        desktopUrl: String,
        globalPersonId: Long,
    ): Result<List<FaceMediaRef>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$desktopUrl/api/faces/global/person/$globalPersonId/media")
                .get()
                .build()

            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Global face media failed: ${response.code}"))
            }

            val json = JSONObject(response.body?.string() ?: "{}")
            val items = json.optJSONArray("items") ?: JSONArray()
            val list = mutableListOf<FaceMediaRef>()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                // Entries that are not objects, or that parseFaceMediaRef rejects, are dropped
                // without error.
                parseFaceMediaRef(item)?.let(list::add)
            }
            Result.success(list)
        } catch (e: Exception) {
            Log.e(TAG, "fetchGlobalFaceMedia error", e)
            Result.failure(e)
        }
    }

    suspend fun fetchGlobalFaceFilteredMedia(
        desktopUrl: String,
        globalPersonIds: List<Long>,
        onlyThem: Boolean,
    ): Result<List<FaceMediaRef>> = withContext(Dispatchers.IO) {
        try {
            // Example: [3, 3, 0, 7] becomes [3, 7] and is sent as ids=3,7. If no positive id
            // remains, no request is made.
            val ids = globalPersonIds.distinct().filter { it > 0L }
            if (ids.isEmpty()) return@withContext Result.success(emptyList())

            val baseUrl = desktopUrl.trimEnd('/')
            // onlyThem is sent as "1" or "0". The string after the elvis is used only when the
            // trimmed base URL does not parse.
            val requestUrl = baseUrl.toHttpUrlOrNull()
                ?.newBuilder()
                ?.addPathSegments("api/faces/global/filter")
                ?.addQueryParameter("ids", ids.joinToString(","))
                ?.addQueryParameter("onlyThem", if (onlyThem) "1" else "0")
                ?.build()
                ?.toString()
                ?: "$baseUrl/api/faces/global/filter?ids=${ids.joinToString(",")}&onlyThem=${if (onlyThem) "1" else "0"}"

            val requestBuilder = Request.Builder().url(requestUrl).get()
            val response = client.newCall(requestBuilder.build()).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Global face filter failed: ${response.code}"))
            }
            val body = response.body?.string() ?: "{}"
            val envelope = JSONObject(body)
            val items = envelope.optJSONArray("items") ?: JSONArray()
            val result = mutableListOf<FaceMediaRef>()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                parseFaceMediaRef(item)?.let(result::add)
            }
            Result.success(result)
        } catch (e: Exception) {
            Log.e(TAG, "fetchGlobalFaceFilteredMedia error", e)
            Result.failure(e)
        }
    }

    /**
     * Merges two global faces via POST /api/faces/global/merge.
     */
    suspend fun mergeGlobalFaces(
        desktopUrl: String,
        globalPersonIdA: Long,
        globalPersonIdB: Long,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject()
                .put("globalPersonIdA", globalPersonIdA)
                .put("globalPersonIdB", globalPersonIdB)
            val body = json.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$desktopUrl/api/faces/global/merge")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Global face merge failed: ${response.code}"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "mergeGlobalFaces error", e)
            Result.failure(e)
        }
    }

    suspend fun fetchGlobalFaceSimilarity(
        desktopUrl: String,
        globalPersonIdA: Long,
        globalPersonIdB: Long,
    ): Result<Double?> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$desktopUrl/api/faces/global/similarity?globalPersonIdA=$globalPersonIdA&globalPersonIdB=$globalPersonIdB")
                .get()
                .build()

            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Global face similarity failed: ${response.code}"))
            }

            val json = JSONObject(response.body?.string() ?: "{}")
            // When ok is false the score is null rather than a failure. When ok is true but score
            // is missing, optDouble yields NaN.
            val score = if (json.optBoolean("ok", false)) json.optDouble("score") else null
            Result.success(score)
        } catch (e: Exception) {
            Log.e(TAG, "fetchGlobalFaceSimilarity error", e)
            Result.failure(e)
        }
    }

    suspend fun fetchManualGlobalMerges(desktopUrl: String): Result<List<ManualGlobalMerge>> =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$desktopUrl/api/faces/global/merges")
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
                if (!response.isSuccessful) return@withContext Result.failure(Exception("Manual global merges failed: ${response.code}"))

                val json = JSONObject(response.body?.string() ?: "{}")
                val arr = json.optJSONArray("merges") ?: JSONArray()
                val list = mutableListOf<ManualGlobalMerge>()
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped. createdAt and updatedAt stay as
                    // the server's strings, and are empty when absent.
                    val o = arr.optJSONObject(i) ?: continue
                    list.add(
                        ManualGlobalMerge(
                            id = o.optLong("id", 0L),
                            globalPersonIdA = o.optLong("globalPersonIdA", 0L),
                            globalPersonIdB = o.optLong("globalPersonIdB", 0L),
                            thumbnailUrlA = o.optString("thumbnailUrlA", ""),
                            thumbnailUrlB = o.optString("thumbnailUrlB", ""),
                            createdAt = o.optString("createdAt", ""),
                            updatedAt = o.optString("updatedAt", "")
                        )
                    )
                }
                Result.success(list)
            } catch (e: Exception) {
                Log.e(TAG, "fetchManualGlobalMerges error", e)
                Result.failure(e)
            }
        }

    /**
     * Removes a manual global face merge via DELETE /api/faces/global/merges.
     */
    suspend fun removeManualGlobalMerge(
        desktopUrl: String,
        globalPersonIdA: Long,
        globalPersonIdB: Long,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject()
                .put("globalPersonIdA", globalPersonIdA)
                .put("globalPersonIdB", globalPersonIdB)
            val body = json.toString().toRequestBody("application/json".toMediaType())
            // The pair goes in a JSON body on the DELETE, not in the query string as
            // removeFavorite does.
            val request = Request.Builder()
                .url("$desktopUrl/api/faces/global/merges")
                .delete(body)
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Remove manual global merge failed: ${response.code}"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "removeManualGlobalMerge error", e)
            Result.failure(e)
        }
    }

    suspend fun fetchStatus(
        desktopUrl: String,
        totalCount: Int? = null,
        backedUpCount: Int? = null,
    ): Result<StatusResponse> = withContext(Dispatchers.IO) {
        try {
            val requestBuilder = Request.Builder()
                .url("$desktopUrl/status")
                .get()

            // Example: totalCount 0 and backedUpCount 0 send only X-Backy-Backed-Up-Count: 0,
            // because the backed-up header accepts zero while the total header needs a positive
            // value.
            totalCount
                ?.takeIf { it > 0 }
                ?.let { requestBuilder.addHeader("X-Backy-Total-Count", it.toString()) }

            backedUpCount
                ?.takeIf { it >= 0 }
                ?.let { requestBuilder.addHeader("X-Backy-Backed-Up-Count", it.toString()) }

            val request = requestBuilder.build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) return@withContext Result.failure(DeviceDroppedException())
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Status failed: ${response.code}"))
            }
            // Missing figures default to 0, so an empty object yields a StatusResponse with every
            // field at zero.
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
            Log.e(TAG, "fetchStatus error", e)
            Result.failure(e)
        }
    }

    /**
     * Fetches a file from a URL to a temp location for sharing via the native share sheet.
     * Files are saved in share_cache subfolder so they can be cleaned up after sharing.
     */
    suspend fun fetchFileToTemp(url: String, filename: String): Result<File> = withContext(Dispatchers.IO) {
        try {
            // mkdirs does nothing when the folder already exists. Downloaded files stay until
            // clearShareCache removes them.
            val shareDir = File(context.cacheDir, "share_cache")
            shareDir.mkdirs()
            // Example: "clip.mp4" keeps mp4, while "photo" with no dot gets jpg. The temp name
            // uses the current millisecond, not the original filename.
            val extension = filename.substringAfterLast('.', "jpg")
            val tempFile = File(shareDir, "share_${System.currentTimeMillis()}.$extension")
            // This download does not check for a dropped device. Any status other than a success
            // is a plain failure.
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) return@withContext Result.failure(Exception("Download failed: ${response.code}"))
            val body = response.body?.byteStream() ?: return@withContext Result.failure(Exception("Empty response"))
            // use closes both the input and the output stream, even when copying throws.
            body.use { input ->
                FileOutputStream(tempFile).use { output -> input.copyTo(output) }
            }
            Result.success(tempFile)
        } catch (e: Exception) {
            Log.e(TAG, "fetchFileToTemp error", e)
            Result.failure(e)
        }
    }

    /** Deletes all files in the share cache. */
    fun clearShareCache() {
        try {
            val dir = File(context.cacheDir, "share_cache")
            // Only the folder's direct children are deleted. listFiles returns null when the
            // folder is missing, and exceptions are swallowed so cleanup does not throw.
            dir.listFiles()?.forEach { it.delete() }
        } catch (_: Exception) {}
    }

    /** Deletes upload temp files from the cache dir. */
    fun clearUploadTempCache() {
        try {
            // Scans only the top level of cacheDir for names beginning "upload_", so share_cache
            // and other files are left alone.
            context.cacheDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("upload_")) {
                    file.delete()
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Asks the desktop to delete an orphaned uploaded file.
     */
    suspend fun deleteOrphanFromServer(
        desktopUrl: String,
        filename: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val encodedFilename = URLEncoder.encode(filename, "UTF-8")
            // The device id goes in the query alongside the filename, both URL-encoded, and a
            // trailing slash on desktopUrl is dropped so the path has a single slash.
            val encodedDevice = URLEncoder.encode(DeviceIdManager.getOrCreateDeviceId(context), "UTF-8")
            val request = Request.Builder()
                .url("${desktopUrl.trimEnd('/')}/delete_orphan?filename=$encodedFilename&device=$encodedDevice")
                .delete()
                .build()
            val response = client.newCall(request).execute()
            if (isTrustedDeviceDroppedResponse(response)) {
                return@withContext Result.failure(DeviceDroppedException())
            }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Delete failed: ${response.code}"))
            }
            return@withContext Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "deleteOrphanFromServer error", e)
            return@withContext Result.failure(e)
        }
    }

    /**
     * Reads up to 20 MB from the media URI, posts it to the echo endpoint and checks the returned
     * bytes with verifyRoundTrip against what was sent.
     */
    suspend fun postDevEchoBytes(
        desktopUrl: String,
        mediaItem: MediaItem
    ): Result<DevEchoBytesResult> = withContext(Dispatchers.IO) {
        try {
            val input = context.contentResolver.openInputStream(mediaItem.uri)
                ?: return@withContext Result.failure(Exception("Cannot open ${mediaItem.uri}"))
            val raw = input.use { stream ->
                val out = java.io.ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var total = 0
                // Reads at most 20 MB.
                val cap = 20 * 1024 * 1024
                while (total < cap) {
                    // maxRead shrinks near the cap so total never passes it; example: with 4,000
                    // bytes left, at most 4,000 are requested. A larger file is cut off at
                    // 20,971,520 bytes.
                    val maxRead = minOf(buf.size, cap - total)
                    val n = stream.read(buf, 0, maxRead)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    total += n
                }
                out.toByteArray()
            }

            val body = raw.toRequestBody("application/octet-stream".toMediaType())
            val base = desktopUrl.trimEnd('/')
            val url = "$base/__backy_dev__/echo-bytes"
            val builder = Request.Builder()
                .url(url)
                .apply {
                    // A blank display name is replaced by "echo-bytes".
                    addHeader(
                        "X-Backy-Echo-Filename",
                        mediaItem.displayName.ifBlank { "echo-bytes" }
                    )
                }
                .post(body)
            // use closes the response on every return path inside the block.
            client.newCall(builder.build()).execute().use { response ->
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("HTTP ${response.code}"))
                }
                val returned = response.body?.bytes()
                    ?: return@withContext Result.failure(Exception("Empty response body"))
                val result = DevEchoBytesResult(
                    sentLen = raw.size,
                    echoedBytes = returned,
                )
                // sentLen is the size actually read, which can be less than the file's full size
                // when the cap was reached.
                if (!result.verifyRoundTrip(raw)) {
                    return@withContext Result.failure(
                        Exception("Echo mismatch: sent ${raw.size} B, got ${returned.size} B")
                    )
                }
                return@withContext Result.success(result)
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Health-checks the desktop.
     */
    suspend fun checkDesktopHealth(
        desktopUrl: String,
        totalCount: Int? = null,
        linkKind: DesktopLinkKind? = null,
    ): Result<DesktopHealthResult> = withContext(Dispatchers.IO) {
        try {
            val requestBuilder = Request.Builder()
                .url("$desktopUrl/health")
                .get()
            // A count is sent only when it is positive. A link kind is sent only when one is
            // given, in the form toHealthHeaderValue returns.
            if (totalCount != null && totalCount > 0) {
                requestBuilder.addHeader("X-Backy-Total-Count", totalCount.toString())
            }
            if (linkKind != null) {
                requestBuilder.addHeader("X-Backy-Link-Kind", linkKind.toHealthHeaderValue())
            }
            val request = requestBuilder.build()
            client.newCall(request).execute().use { response ->
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                // The body is read whatever the status, so a failing reply can still report
                // signalingDeviceId and backyDev.
                val bodyStr = response.body?.string().orEmpty()
                var signalingDeviceId: String? = null
                var backyDev: Boolean? = null
                // Only a body that starts like a JSON object is parsed. A parse error leaves both
                // values null instead of failing the check.
                if (bodyStr.trimStart().startsWith("{")) {
                    try {
                        val json = JSONObject(bodyStr)
                        // A blank signalingDeviceId becomes null. backyDev stays null when the key
                        // is absent.
                        signalingDeviceId = json.optString("signalingDeviceId", "")?.takeIf { it.isNotBlank() }
                        if (json.has("backyDev")) backyDev = json.optBoolean("backyDev")
                    } catch (_: Exception) {
                    }
                }
                // App IS_DEV must match desktop backyDev
                val devModeMatch = if (BuildConfig.IS_DEV) {
                    // Example: a dev build needs backyDev true, so a missing key (null) counts as
                    // a mismatch.
                    backyDev == true
                } else {
                    // A release build accepts false or a missing key, and fails only when backyDev
                    // is true.
                    backyDev != true
                }
                // ok needs both a 2xx status and matching modes. A failing status still returns
                // Result.success with ok false; apart from a trusted 410, only thrown exceptions
                // become Result.failure.
                val ok = response.isSuccessful && devModeMatch
                if (response.isSuccessful && !devModeMatch) {
                    Log.w(TAG, "GET /health dev/prod mismatch: app IS_DEV=${BuildConfig.IS_DEV}, desktop backyDev=$backyDev")
                }
                Result.success(
                    DesktopHealthResult(
                        ok = ok,
                        signalingDeviceId = signalingDeviceId,
                        backyDev = backyDev
                    )
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Uploads via streaming multipart — file bytes never materialize in memory.
     * The SHA-256 is computed in a separate pass over the content URI before the upload.
     */
    suspend fun uploadToDesktop(
        mediaItem: MediaItem,
        desktopUrl: String,
        onProgress: (Float) -> Unit = {},
        totalCount: Int? = null,
        repairFilename: String? = null,
        repairRequested: Boolean = false
    ): Result<UploadResult> = withContext(Dispatchers.IO) {
        // The multipart file name comes from the provider's display name when one is available.
        val fileName = getFileName(context, mediaItem.uri) ?: "image_${mediaItem.id}.jpg"
        val fileSize = getContentLength(mediaItem.uri)

        // A negative size means neither the descriptor nor the MediaStore query gave a length. The
        // item is then skipped with a successful Result holding UploadResult(false, …) and no
        // network call is made.
        if (fileSize < 0) {
            Log.w(TAG, "Could not get content length for ${mediaItem.uri}, skipping")
            return@withContext Result.success(UploadResult(false, null, "Could not read file size"))
        }

        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
        val encodedDeviceId = URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        // Example: device id "ab c" gives /upload?device=ab+c. A trailing slash on desktopUrl is
        // removed first.
        val url = "${desktopUrl.trimEnd('/')}/upload?device=$encodedDeviceId"
        Log.d(TAG, "Uploading to $url (streaming, ${fileSize / 1024}KB)")

        val contentType = mediaItem.mimeType.ifEmpty { "image/jpeg" }.toMediaType()
        // onProgress receives the bytes written divided by the total; example: 5 MB written of 20
        // MB reports 0.25, and a zero total reports 0.
        val uploadBody = StreamingUriRequestBody(
            context = context,
            uri = mediaItem.uri,
            contentLength = fileSize,
            contentType = contentType,
            onProgress = { written, total ->
                onProgress(if (total > 0) written.toFloat() / total else 0f)
            }
        )

        try {
            // openInputStream can return null rather than throw. The elvis then throws
            // IllegalStateException so the catch below turns it into a result.
            val expectedUploadSha256 = context.contentResolver.openInputStream(mediaItem.uri)?.use {
                calculateUploadSHA256(it)
            } ?: throw IllegalStateException("Could not open ${mediaItem.uri}")

            // Besides the file, the form carries the media id, the original date added, the
            // duration, and the hash the desktop is expected to echo back.
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, uploadBody)
                .addFormDataPart("media_id", mediaItem.id.toString())
                .addFormDataPart("original_date_added", mediaItem.dateAdded.toString())
                .addFormDataPart("duration_ms", mediaItem.duration.toString())
                .addFormDataPart("sha256", expectedUploadSha256)
            // repair is sent only when requested, and repair_filename only when given. Either one
            // makes the reply's repaired flag required below.
            if (repairRequested) multipartBuilder.addFormDataPart("repair", "true")
            repairFilename?.let { multipartBuilder.addFormDataPart("repair_filename", it) }
            val multipart = multipartBuilder.build()

            val requestBuilder = Request.Builder()
                .url(url)
                .post(multipart)
            if (totalCount != null && totalCount > 0) {
                requestBuilder.addHeader("X-Backy-Total-Count", totalCount.toString())
            }
            val request = requestBuilder.build()

            uploadClient().newCall(request).execute().use { response ->
                if (isTrustedDeviceDroppedResponse(response)) {
                    // A dropped device is reported inside a successful Result, not as the
                    // DeviceDroppedException the other calls return.
                    return@withContext Result.success(UploadResult(false, null, "Device was dropped from server", 0L))
                }
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: "{}"
                    val json = JSONObject(body)
                    // The reply must confirm the upload and echo the SHA-256 computed here.
                    val serverFilename = json.optString("filename", "")
                    val serverId       = json.optLong("id", 0L)
                    // Example: repairFilename "a.jpg" with a reply of repaired true but filename
                    // "a_1.jpg" counts as not repaired and becomes a permanent failure.
                    val repairWanted = repairRequested || repairFilename != null
                    val repaired = json.optBoolean("repaired", false)
                        && (repairFilename == null || serverFilename == repairFilename)
                    if (repairWanted && !repaired) {
                        return@withContext Result.success(
                            UploadResult(
                                false,
                                null,
                                "Desktop did not confirm repair. Update the desktop app and try again.",
                                permanentFailure = true
                            )
                        )
                    }
                    // The hash comparison ignores case. Success also needs a non-blank server
                    // filename and an id above 0; failing any of these is a permanent failure.
                    val verified = json.optBoolean("ok", false)
                        && expectedUploadSha256.equals(json.optString("sha256", ""), ignoreCase = true)
                    if (verified && serverFilename.isNotBlank() && serverId > 0) {
                        Log.d(TAG, "Verified upload success: $fileName, server filename: $serverFilename, id: $serverId")
                        Result.success(UploadResult(true, serverFilename, null, serverId))
                    } else {
                        Result.success(
                            UploadResult(
                                false,
                                null,
                                "Desktop did not confirm SHA-256 verification; update the desktop app if needed",
                                permanentFailure = true
                            )
                        )
                    }
                } else {
                    // Prefer the desktop's reason from the response body over the HTTP status line.
                    val code = response.code
                    val bodyMsg = response.body?.string()?.trim().orEmpty()
                    val message = if (bodyMsg.isNotEmpty()) {
                        "Upload failed: $code — $bodyMsg"
                    } else {
                        "Upload failed: $code ${response.message}"
                    }
                    Log.e(TAG, message)
                    // Example: a 404 is permanent, while 408, 429 and 503 can be retried, as
                    // permanentUploadFailure decides.
                    Result.success(UploadResult(false, null, message, permanentFailure = permanentUploadFailure(code)))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Upload error", e)
            // Thrown errors, including a failure during the hash pass, come back as Result.success
            // carrying the exception message, or "Upload failed" when it has none.
            Result.success(UploadResult(false, null, e.message ?: "Upload failed"))
        }
    }

    /** The upload uses the shared desktop client, which already has no read or write timeout. */
    private fun uploadClient(): OkHttpClient = client

    /** Lowercase hex SHA-256 of everything left in [input], read in chunks. */
    private fun calculateUploadSHA256(input: java.io.InputStream): String {
        // The caller closes the stream; this method only reads it to the end. Example: 32 digest
        // bytes give 64 lowercase hex characters, and %02x pads each byte, so 0x0a becomes "0a".
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A client error other than a timeout (408) or rate limit (429) will fail the same way on a
     * retry, so it is permanent; server errors and everything else are retried.
     */
    private fun permanentUploadFailure(code: Int): Boolean = code in 400..499 && code != 408 && code != 429

    /**
     * Returns -1 on any exception or when no size can be found. uploadToDesktop treats a negative
     * value as unreadable and skips the item.
     */
    private fun getContentLength(uri: Uri): Long {
        return try {
            // The descriptor's statSize is used first; the cursor's _size column is the fallback.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: run {
                // This query runs only when openFileDescriptor returns null. A descriptor that
                // opens has its statSize returned as it is.
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
                    ?.use { if (it.moveToFirst()) {
                        val col = it.getColumnIndex(MediaStore.MediaColumns.SIZE)
                        if (col >= 0) it.getLong(col) else -1L
                    } else -1L } ?: -1L
            }
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Returns the provider's DISPLAY_NAME, then the URI's last path segment, then image_<current
     * millis>.jpg. Example: a URI ending in /17 with no display name gives "17".
     */
    private fun getFileName(context: Context, uri: Uri): String? {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // moveToFirst is checked after the column lookup, so an empty cursor or a missing
            // column falls through to the URI fallbacks.
            if (nameIndex >= 0 && cursor.moveToFirst()) {
                val name = cursor.getString(nameIndex)
                if (!name.isNullOrBlank()) return name
            }
        }
        return uri.lastPathSegment?.takeIf { it.isNotBlank() }
            ?: "image_${System.currentTimeMillis()}.jpg"
    }
}
