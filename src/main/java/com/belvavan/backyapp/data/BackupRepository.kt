package com.belvavan.backyapp.data

import android.content.Context
import android.util.Log

import com.belvavan.backyapp.BuildConfig
import com.belvavan.backyapp.remote.BackyHttp
import com.belvavan.backyapp.remote.DesktopSignalingIdStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class BackupRepository(private val context: Context) {

    /**
     * This is a getter, so each access reads BackyHttp.client again instead of keeping its own
     * copy.
     */
    private val client: OkHttpClient get() = BackyHttp.client

    /**
     * A 410 is trusted only when it carries the persisted desktop id and its dev flag matches this app build.
     */
    private fun isTrustedDeviceDroppedResponse(response: Response): Boolean {
        if (response.code != 410) return false
        // Without a persisted desktop id no 410 can be trusted, so nothing is compared or logged.
        val persistedDesktopId = DesktopSignalingIdStore.getPersistedOrNull(context) ?: return false
        // The header value is trimmed before it is compared with the persisted id.
        val responseDesktopId = response.header("X-Backy-Desktop-Id")?.trim().orEmpty()
        // A missing or non-boolean X-Backy-Dev header makes the 410 untrusted, and returns before
        // the warning is logged.
        val responseIsDev = response.header("X-Backy-Dev")?.trim()?.toBooleanStrictOrNull() ?: return false
        val trusted = responseIsDev == BuildConfig.IS_DEV && responseDesktopId == persistedDesktopId
        if (!trusted) {
            Log.w(
                "BackupRepository",
                "Ignoring untrusted 410: expectedDesktopId=$persistedDesktopId responseDesktopId=$responseDesktopId appIsDev=${BuildConfig.IS_DEV} responseIsDev=$responseIsDev"
            )
        }
        return trusted
    }

    /**
     * Asks the desktop to repair [deviceIdToRepair].
     */
    suspend fun callRepair(desktopUrl: String, deviceIdToRepair: String): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext repair.callRepairBlock(deviceIdToRepair, desktopUrl, this@BackupRepository)
    }

    suspend fun fetchSyncList(desktopUrl: String, totalCount: Int? = null, mediaId: Long? = null): Result<List<SyncItem>> = withContext(Dispatchers.IO) {
        return@withContext listingOps.fetchSyncListBlock(desktopUrl, mediaId, totalCount, this@BackupRepository)
    }

    /**
     * Fetches the full backed-up list by paging [fetchBackedUpPage] until a page returns
     * fewer items than the page size.
     */
    suspend fun fetchAllBackedUp(desktopUrl: String): Result<List<BackedUpPageItem>> = withContext(Dispatchers.IO) {
        val all = mutableListOf<BackedUpPageItem>()
        val limit = 1000
        var offset = 0
        while (true) {
            // Pages come only from the "default" folder, because the folder argument is left out.
            val pageResult = fetchBackedUpPage(desktopUrl, offset, limit)
            // The first failed page fails the whole call, and pages already collected are dropped.
            if (pageResult.isFailure) {
                return@withContext Result.failure(pageResult.exceptionOrNull()!!)
            }
            val page = pageResult.getOrThrow()
            all.addAll(page)
            // A short page ends the loop. With 2500 items, offsets 0, 1000 and 2000 are fetched
            // and the 500-item page stops it. With exactly 2000 items, one more request at offset
            // 2000 returns an empty page.
            if (page.size < limit) break
            offset += limit
        }
        return@withContext Result.success(all)
    }

    /**
     * Searches backed-up items on the desktop for [query].
     */
    suspend fun searchBackedUp(
        desktopUrl: String,
        query: String,
        folder: String = "default",
        limit: Int = 200,
        global: Boolean = false,
    ): Result<List<BackedUpPageItem>> = withContext(Dispatchers.IO) {
        return@withContext listingOps.searchBackedUpBlock(global, folder, desktopUrl, query, limit, this@BackupRepository)
    }

    /**
     * Fetches the backup folders known to the desktop.
     */
    suspend fun fetchFolders(desktopUrl: String, forceFresh: Boolean = false): Result<List<ServerFolder>> = withContext(Dispatchers.IO) {
        return@withContext listingOps.fetchFoldersBlock(forceFresh, desktopUrl, this@BackupRepository)
    }

    suspend fun fetchBackedUpPage(
        desktopUrl: String,
        offset: Int,
        limit: Int,
        folder: String = "default",
    ): Result<List<BackedUpPageItem>> = withContext(Dispatchers.IO) {
        return@withContext listingOps.fetchBackedUpPageBlock(desktopUrl, folder, offset, limit, this@BackupRepository)
    }

    private fun memoryFoldersRequestBuilder(desktopUrl: String): Request.Builder {
        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
        return Request.Builder().url("$desktopUrl/memory_folders")
            .addHeader("X-Backy-Device-Id", deviceId)
    }
}
