package com.belvavan.backyapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BackupRepository() {
    /**
     * Every public call here switches to Dispatchers.IO before calling its helper, so callers may
     * invoke them from the main thread; failures come back inside the Result.
     */
    suspend fun fetchGlobalFaceClusters(
        desktopUrl: String,
        offset: Int,
        limit: Int? = null,
    ): Result<GlobalFaceClusterPage> = withContext(Dispatchers.IO) {
        loadGlobalFaceClusters(desktopUrl, offset, this@BackupRepository, limit)
    }

    suspend fun setGlobalFaceName(
        desktopUrl: String,
        globalPersonId: Long,
        displayName: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        saveGlobalFaceName(desktopUrl, this@BackupRepository, globalPersonId, displayName)
    }

    private fun parseFaceMediaRef(obj: JSONObject): FaceMediaRef? {
        val albumId = obj.optString("albumId", "").trim()
        val fileName = obj.optString("filename", "").trim()
        // Entries missing albumId or filename, or holding only whitespace there, give null instead
        // of a partial ref. Both keys are read only in this one spelling.
        if (albumId.isEmpty() || fileName.isEmpty()) return null
        val id = obj.optLong("id", 0L)
        // The snake_case key wins; the camelCase key is read only when the snake_case one is
        // absent or not a number, and 0 is used when neither gives a value. The same rule applies
        // to the other fields below.
        val mediaId = obj.optLong("media_id", obj.optLong("mediaId", 0L))
        // Falls back to an empty string rather than null, so callers never see a null name.
        val originalName = obj.optString("original_name", obj.optString("originalName", ""))
        val receivedAt = obj.optLong("received_at", obj.optLong("receivedAt", 0L))
        val originalDateAdded =
            obj.optLong("original_date_added", obj.optLong("originalDateAdded", 0L))
        val durationMs = obj.optLong("duration_ms", obj.optLong("durationMs", 0L))
        return FaceMediaRef(
            albumId = albumId,
            fileName = fileName,
            id = id,
            mediaId = mediaId,
            originalName = originalName,
            receivedAt = receivedAt,
            originalDateAdded = originalDateAdded,
            durationMs = durationMs,
        )
    }

    suspend fun fetchGlobalFaceMedia(
        desktopUrl: String,
        globalPersonId: Long,
    ): Result<List<FaceMediaRef>> = withContext(Dispatchers.IO) {
        loadGlobalFaceMedia(desktopUrl, globalPersonId, this@BackupRepository)
    }

    suspend fun fetchGlobalFaceFilteredMedia(
        desktopUrl: String,
        globalPersonIds: List<Long>,
        onlyThem: Boolean,
    ): Result<List<FaceMediaRef>> = withContext(Dispatchers.IO) {
        loadGlobalFaceFilteredMedia(globalPersonIds, desktopUrl, onlyThem, this@BackupRepository)
    }

    suspend fun mergeGlobalFaces(
        desktopUrl: String,
        globalPersonIdA: Long,
        globalPersonIdB: Long,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runGlobalFaceMerge(globalPersonIdA, globalPersonIdB, desktopUrl, this@BackupRepository)
    }

    suspend fun fetchGlobalFaceSimilarity(
        desktopUrl: String,
        globalPersonIdA: Long,
        globalPersonIdB: Long,
    ): Result<Double> = withContext(Dispatchers.IO) {
        loadGlobalFaceSimilarity(desktopUrl, globalPersonIdA, globalPersonIdB, this@BackupRepository)
    }

    suspend fun fetchManualGlobalMerges(desktopUrl: String): Result<List<ManualGlobalMerge>> =
        withContext(Dispatchers.IO) {
            loadManualGlobalMerges(desktopUrl, this@BackupRepository)
        }

    suspend fun removeManualGlobalMerge(
        desktopUrl: String,
        globalPersonIdA: Long,
        globalPersonIdB: Long,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        clearManualGlobalMerge(globalPersonIdA, globalPersonIdB, desktopUrl, this@BackupRepository)
    }

    suspend fun fetchStatus(
        desktopUrl: String,
        totalCount: Int? = null,
        backedUpCount: Int? = null,
    ): Result<StatusResponse> = withContext(Dispatchers.IO) {
        loadStatus(desktopUrl, totalCount, backedUpCount, this@BackupRepository)
    }

}
