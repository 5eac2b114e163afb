package com.belvavan.backyapp.data

import android.content.Context
import android.os.StatFs
import android.util.Log
import com.belvavan.backyapp.remote.BackyHttp
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.Request
import okhttp3.Response

/**
 * Offline media cache: downloads media variants into app storage and tracks them in the DB.
 *
 * Storage layout: filesDir/offline_media/<sanitised folder or "_cameraroll">/<variant>/<filename>
 * The on-disk path is kept in the `localPath` column.
 *
 * Downloads are declined once the cap is reached; [capReachedTick] is set to the current time
 * when that happens. Nothing is deleted to make room.
 */
class OfflineCacheRepository(
    private val context: Context,
    private val dao: OfflineCacheDao,
    private val queueDao: OfflineCacheQueueDao
) {

    // ── Progress state ──────────────────────────────────────────────────────

    data class DeleteProgress(val done: Int, val total: Int, val label: String)

    private val _deleteProgress = MutableStateFlow<DeleteProgress?>(null)
    val deleteProgress: StateFlow<DeleteProgress?> = _deleteProgress.asStateFlow()

    // ── Per-(folder|filename|variant) mutex ─────────────────────────────────

    /**
     * Per-entry mutexes so two downloads of the same variant cannot interleave at the
     * tmp-file + rename + DB-upsert steps. Other entries proceed concurrently.
     */
    private val keyMutexes = ConcurrentHashMap<String, Mutex>()

    internal val repairGate = CacheRepairGate()

    /**
     * In-memory write-through cache of DB rows keyed by folder|filename|variant. Misses are
     * stored as [MISSING].
     */
    private val entryCache = ConcurrentHashMap<String, OfflineCacheEntry>()

    /** Negative-cache sentinel so a "miss" isn't re-queried on every call. */
    private val MISSING = OfflineCacheEntry("", "", "", "", "", -1L, -1L)

    /** Returns the per-entry mutex, allocating it on first acquire. */
    private fun mutexFor(folder: String, filename: String, variant: String): Mutex {
        val key = "$folder|$filename|$variant"
        /**
         * computeIfAbsent is atomic, so two racing callers for the same key always get the same
         * Mutex.
         */
        return keyMutexes.computeIfAbsent(key) { Mutex() }
    }

    private fun entryKey(folder: String, filename: String, variant: String): String =
        "$folder|$filename|$variant"

    private fun invalidateEntriesForFile(folder: String, filename: String) {
        val prefix = "$folder|$filename|"
        // The trailing "|" keeps file "x.jpg" from also clearing "x.jpg2" in the same folder.
        entryCache.keys.removeAll { it.startsWith(prefix) }
    }

    private fun invalidateEntriesForFolder(folder: String) {
        val prefix = "$folder|"
        entryCache.keys.removeAll { it.startsWith(prefix) }
    }

    // ── Public observables ──────────────────────────────────────────────────

    private val _enabled = MutableStateFlow(
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)
    )
    val enabledFlow: StateFlow<Boolean> = _enabled.asStateFlow()

    var isEnabled: Boolean
        get() = _enabled.value
        set(enabled) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, enabled).apply()
            _enabled.value = enabled
        }

    /**
     * In-memory copy of the video cache mode. [setVideoCacheMode] updates this value before
     * persisting so the next read is already fresh.
     */
    @Volatile
    private var videoModeCached: String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_VIDEO_MODE, VIDEO_MODE_360P) ?: VIDEO_MODE_360P

    fun videoCacheMode(): String = videoModeCached

    fun setVideoCacheMode(mode: String) {
        // The field is set before apply(), which writes to disk asynchronously, so a read right
        // after this call already sees the new mode.
        videoModeCached = mode
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_VIDEO_MODE, mode).apply()
    }

    private val _allowBackground = MutableStateFlow(
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ALLOW_BACKGROUND, false)
    )
    val allowBackgroundFlow: StateFlow<Boolean> = _allowBackground.asStateFlow()

    var isAllowBackground: Boolean
        get() = _allowBackground.value
        set(allow) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ALLOW_BACKGROUND, allow).apply()
            _allowBackground.value = allow
        }

    /**
     * First-launch default: max(2 GiB, deviceFreeSpace * 0.10), persisted on first read.
     */
    private val _maxCacheBytes = MutableStateFlow(loadOrInitMaxBytes())
    val maxCacheBytesFlow: StateFlow<Long> = _maxCacheBytes.asStateFlow()

    fun maxCacheBytes(): Long = _maxCacheBytes.value

    fun setMaxCacheBytes(bytes: Long) {
        // Requests below 2 GiB are raised to 2 GiB, both in prefs and in the flow.
        val clamped = bytes.coerceAtLeast(MIN_MAX_BYTES)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_MAX_BYTES, clamped).apply()
        _maxCacheBytes.value = clamped
    }

    private fun loadOrInitMaxBytes(): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getLong(KEY_MAX_BYTES, -1L)
        // A non-positive saved value (the -1 default) counts as unset, and a fresh default is
        // computed.
        if (saved > 0L) return saved
        val freeBytes = try {
            deviceStorageStats().freeBytes
        } catch (e: Exception) {
            // If StatFs fails, free space counts as 0, so the default falls back to MIN_MAX_BYTES.
            0L
        }
        // For example, 50 GiB free gives 5 GiB. With 10 GiB free, 10% is 1 GiB, which is raised to
        // the 2 GiB floor.
        val initial = maxOf(MIN_MAX_BYTES, (freeBytes * DEFAULT_FREE_PCT).toLong())
        prefs.edit().putLong(KEY_MAX_BYTES, initial).apply()
        return initial
    }

    /**
     * Set to the current time each time a download is declined because the cap was already
     * reached.
     */
    private val _capReachedTick = MutableStateFlow(0L)
    val capReachedTick: StateFlow<Long> = _capReachedTick.asStateFlow()

    // ── Storage queries ─────────────────────────────────────────────────────

    fun totalBytesFlow(): Flow<Long> = dao.totalBytesFlow()

    fun totalBytesSync(): Long = dao.totalBytes()

    data class DeviceStorageStats(val freeBytes: Long, val totalBytes: Long)

    fun deviceStorageStats(): DeviceStorageStats {
        val statFs = StatFs(context.filesDir.absolutePath)
        // availableBlocks counts only blocks usable by the app, so freeBytes can be less than the
        // raw free space.
        val blockSize = statFs.blockSizeLong
        return DeviceStorageStats(
            freeBytes = statFs.availableBlocksLong * blockSize,
            totalBytes = statFs.blockCountLong * blockSize
        )
    }

    fun folderThumbCountsFlow(): Flow<List<OfflineCacheFolderThumbCount>> = dao.folderThumbCountsFlow()

    fun folderThumbCounts(): List<OfflineCacheFolderThumbCount> = dao.folderThumbCounts()

    fun folderPlayableVideoCountsFlow(): Flow<List<OfflineCacheFolderPlayableVideoCount>> =
        dao.folderPlayableVideoCountsFlow()

    fun folderPlayableVideoCounts(): List<OfflineCacheFolderPlayableVideoCount> =
        dao.folderPlayableVideoCounts()

    fun bucketStats(): List<OfflineCacheBucketStats> = dao.bucketStats()

    // ── Read API ────────────────────────────────────────────────────────────

    fun isCached(folder: String, filename: String, variant: String): Boolean =
        get(folder, filename, variant) != null

    /**
     * Returns the full DB row for a (folder, filename, variant) tuple, or null if absent.
     * Reads go through [entryCache]; misses are cached too so a repeated lookup doesn't
     * re-query the DAO.
     */
    @Suppress("ReturnCount")
    fun get(folder: String, filename: String, variant: String): OfflineCacheEntry? {
        val key = entryKey(folder, filename, variant)
        // The sentinel is checked by identity, so a real row can never be mistaken for a cached
        // miss.
        entryCache[key]?.let { hit -> return if (hit === MISSING) null else hit }
        val row = dao.get(folder, filename, variant)
        // A row or miss that a write stored meanwhile is newer than this read, so it stays.
        entryCache.putIfAbsent(key, row ?: MISSING)
        return row
    }

    // ── File-system helpers ─────────────────────────────────────────────────

    fun rootDir(): File = File(context.filesDir, ROOT_DIR)

    /** Sanitise into a single FS path component; a blank folder maps to "_cameraroll". */
    private fun bucketDir(folder: String, variant: String): File {
        // The characters \ / : * ? " < > | each become "_"; a blank folder, meaning Camera Roll,
        // uses "_cameraroll".
        val safe = if (folder.isBlank()) "_cameraroll"
                   else folder.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // mkdirs() runs on every lookup, and its result is ignored; an existing directory is fine.
        return File(File(rootDir(), safe), variant).apply { mkdirs() }
    }

    private fun destFor(folder: String, filename: String, variant: String): File {
        val safeFile = filename.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        return File(bucketDir(folder, variant), safeFile)
    }

    // ── Download write path ────────────────────────────────────────────────

    /**
     * Downloads `url` to the cache and upserts the row. Returns true right away if the row
     * already exists.
     *
     * Quota check first: if `totalBytes >= maxCacheBytes`, refuse with `false` and signal the UI.
     *
     * The download runs under a per-(folder|filename|variant) mutex, so any one entry is fetched
     * by one caller at a time; other entries proceed concurrently.
     */
    suspend fun fetchAndStore(
        url: String,
        folder: String,
        filename: String,
        mediaType: String,
        variant: String
    ): Boolean = withContext(Dispatchers.IO) {
        if (!isEnabled) return@withContext false
        if (repairGate.isRepairing(folder, filename)) return@withContext false
        // This check runs before the cap check, so an entry already on disk still returns true
        // when the cache is over the cap.
        if (dao.exists(folder, filename, variant)) return@withContext true
        // Only the current total is compared; this file's size is not known yet, so one download
        // can leave the total above the cap.
        if (isOverCap()) {
            // Not deleted — just declined.
            signalCapReached()
            return@withContext false
        }

        val call = BackyHttp.client.newCall(Request.Builder().url(url).get().build())
        // Holds the live response so the gate's cancel callback can close its body and break a
        // copy that is still streaming.
        val activeResponse = AtomicReference<Response?>(null)
        val ticket =
            repairGate.register(folder, filename) {
                call.cancel()
                activeResponse.get()?.close()
            }
                ?: return@withContext false
        // Declared outside both try blocks so the outer finally can remove a partial file after
        // any early return or exception.
        var tmp: File? = null
        return@withContext try {
            val finalFile = destFor(folder, filename, variant)
            val mutex = mutexFor(folder, filename, variant)
            mutex.lock()
            try {
                // Rechecked after waiting for the lock. If the ticket is no longer current,
                // nothing is fetched or written.
                if (!repairGate.current(ticket)) return@withContext false
                // Re-check after acquiring the lock: another caller may have just finished
                // this same (folder, filename, variant).
                if (dao.exists(folder, filename, variant)) return@withContext true
                try {
                    call.execute().use { resp ->
                        activeResponse.set(resp)
                        // A non-2xx status or a stale ticket gives up before any temp file exists;
                        // use{} closes the response on return.
                        if (!resp.isSuccessful || !repairGate.current(ticket)) return@withContext false
                        val body = resp.body ?: return@withContext false
                        // Each attempt gets its own UUID-named .part file next to finalFile. The
                        // rename therefore stays in one directory, and a half-written temp file
                        // never sits at finalFile.
                        val attemptTmp =
                            File(
                                finalFile.parentFile,
                                "${finalFile.name}.${UUID.randomUUID()}.part"
                            )
                        tmp = attemptTmp
                        body.byteStream().use { inp ->
                            FileOutputStream(attemptTmp).use { out -> inp.copyTo(out) }
                        }
                        // Bodies under 256 bytes are rejected; the outer finally deletes the temp
                        // file, and no row is written.
                        if (attemptTmp.length() < MIN_CACHE_BODY_BYTES) {
                            return@withContext false
                        }
                        // The move and the upsert run inside publish(ticket), with the upsert
                        // after the move, so a written row's localPath names a file already in
                        // place.
                        repairGate.publish(ticket) {
                            // renameTo reports failure by returning false, so this falls back to
                            // copy with overwrite and then drops the temp file.
                            if (!attemptTmp.renameTo(finalFile)) {
                                attemptTmp.copyTo(finalFile, overwrite = true)
                                attemptTmp.delete()
                            }
                            val entityToUpsert =
                                OfflineCacheEntry(
                                    folder = folder,
                                    filename = filename,
                                    variant = variant,
                                    mediaType = mediaType,
                                    localPath = finalFile.absolutePath,
                                    bytes = finalFile.length(),
                                    cachedAtMs = System.currentTimeMillis()
                                )
                            dao.upsert(entityToUpsert)
                            // Write-through replaces any MISSING sentinel, so the next get()
                            // returns the new row without a DAO query.
                            entryCache[entryKey(folder, filename, variant)] = entityToUpsert
                        }
                    }
                } catch (e: CancellationException) {
                    // Kotlin's coroutine CancellationException is this JDK type, so cancellation
                    // is rethrown here instead of being logged and turned into false.
                    throw e
                } catch (e: Exception) {
                    // Delete the destination file on error, but only while the ticket is still
                    // current so a cancelled write never deletes a successor's cache file.
                    if (repairGate.current(ticket)) runCatching { finalFile.delete() }
                    Log.d(TAG, "fetchAndStore failed $folder/$filename ($variant): ${e.message}")
                    false
                }
            } finally {
                // The lock is released on every exit, including the early returns from inside
                // use{}.
                mutex.unlock()
            }
        } finally {
            try {
                // After a successful rename the temp path no longer exists and this is a no-op.
                // Otherwise it removes the partial download.
                tmp?.delete()
            } catch (e: Exception) {
            }
            activeResponse.set(null)
            // Runs after the lock is released and the response is closed, on every path, including
            // cancellation.
            repairGate.unregister(ticket)
        }
    }

    internal suspend fun beginRepairFile(
        folder: String,
        filename: String
    ): CacheRepairGate.Repair {
        val repair = repairGate.beginRepair(folder, filename)
        try {
            deleteFile(folder, filename)
        } catch (e: Exception) {
            // NonCancellable lets endRepair run even when the failure was itself a cancellation,
            // so the repair never stays open after a failed delete.
            withContext(NonCancellable) { repairGate.endRepair(repair) }
            throw e
        }
        return repair
    }

    internal suspend fun endRepairFile(repair: CacheRepairGate.Repair) {
        repairGate.endRepair(repair)
    }

    /**
     * Queues a file for caching after backup unless the viewer thumbnail and, for videos, one of
     * the video variants are already cached. No-op while the cache is disabled or the filename
     * is blank.
     */
    suspend fun enqueueAfterBackup(folder: String, filename: String, isVideo: Boolean) {
        withContext(Dispatchers.IO) {
            if (!isEnabled) return@withContext
            if (filename.isBlank()) return@withContext
            val thumbCached = isCached(folder, filename, VAR_THUMB_VIEWER)
            val videoCached = !isVideo ||
                isCached(folder, filename, VAR_VIDEO_TINYPROXY) ||
                isCached(folder, filename, VAR_VIDEO_PROXY)
            // For photos, videoCached is always true, so only the viewer thumbnail decides. For
            // videos, either proxy variant counts.
            if (thumbCached && videoCached) return@withContext
            queueDao.enqueueIfAbsent(
                OfflineCacheQueueEntity(
                    folder,
                    filename,
                    if (isVideo) MEDIA_VIDEO else MEDIA_PHOTO,
                    enqueuedAtMs = System.currentTimeMillis()
                )
            )
        }
    }

    fun peekQueue(): OfflineCacheQueueEntity? = queueDao.peek()

    suspend fun queueRemove(folder: String, filename: String) {
        withContext(Dispatchers.IO) { queueDao.delete(folder, filename) }
    }

    /**
     * Records a transient failure for one queue row. Once the attempts reach
     * [MAX_QUEUE_ATTEMPTS] the row is deleted and false is returned. Returns true when the row
     * was bumped + kept, and false when there is no such row.
     */
    suspend fun queueRecordFailure(folder: String, filename: String): Boolean =
        withContext(Dispatchers.IO) {
            val row = queueDao.get(folder, filename) ?: return@withContext false
            // attempts counts earlier failures. With attempts 0 or 1 the row is bumped; with
            // attempts 2 (the third failure) it is deleted.
            if (row.attempts + 1 >= MAX_QUEUE_ATTEMPTS) {
                queueDao.delete(folder, filename)
                false
            } else {
                queueDao.bumpAttempts(folder, filename)
                true
            }
        }

    fun queueSize(): Int = queueDao.size()

    // ── Delete path ────────────────────────────────────────────────────────
    /**
     * Deletes one cached variant of a file from disk + DB.
     */
    suspend fun deleteVariant(folder: String, filename: String, variant: String) {
        withContext(Dispatchers.IO) {
            dao.get(folder, filename, variant)?.let { runCatching { File(it.localPath).delete() } }
            dao.deleteVariant(folder, filename, variant)
            // MISSING is stored rather than the key being removed, so the next get() answers
            // without a DAO query.
            entryCache[entryKey(folder, filename, variant)] = MISSING
        }
    }

    /**
     * Deletes every cached variant of one file from disk + DB. Safe to call when only some
     * variants exist.
     */
    suspend fun deleteFile(folder: String, filename: String) {
        withContext(Dispatchers.IO) {
            dao.byFolder(folder).filter { it.filename == filename }.forEach { entry ->
                runCatching { File(entry.localPath).delete() }
            }
            dao.deleteFile(folder, filename)
            // Keys are dropped, not set to MISSING, so the next get() re-reads the DB.
            invalidateEntriesForFile(folder, filename)
        }
    }

    /**
     * Deletes every cached variant in `folder` from disk + DB. Empty `folder` = Camera Roll.
     * Emits `DeleteProgress(done, total)` while deleting.
     */
    suspend fun deleteFolder(folder: String) = withContext(Dispatchers.IO) {
        val rows = dao.byFolder(folder)
        val total = rows.size
        val label = if (folder.isBlank()) "Camera Roll" else folder
        // The total is emitted before the loop so observers see the size first. The finally resets
        // progress to null even on failure or cancellation.
        _deleteProgress.value = DeleteProgress(0, total, label)
        try {
            rows.forEachIndexed { idx, row ->
                runCatching { File(row.localPath).delete() }
                _deleteProgress.value = DeleteProgress(idx + 1, total, label)
            }
            // Files are deleted first and DB rows after; a file that fails to delete is skipped
            // and its row is still removed.
            dao.deleteFolder(folder)
            invalidateEntriesForFolder(folder)
            // Best-effort cleanup of the bucket dir.
            try {
                // This must match the sanitising in bucketDir(), or the directory removed here
                // will not be the one written to.
                val safeFolder = if (folder.isBlank()) "_cameraroll" else
                    folder.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                File(rootDir(), safeFolder).deleteRecursively()
            } catch (e: Exception) {
                Unit
            }
        } finally {
            _deleteProgress.value = null
        }
    }

    /** Wipes the cache directory, the cache table and the download queue. */
    suspend fun deleteAll() = withContext(Dispatchers.IO) {
        val rows = dao.all()
        val total = rows.size
        _deleteProgress.value = DeleteProgress(0, total, "All")
        try {
            rows.forEachIndexed { idx, row ->
                runCatching { File(row.localPath).delete() }
                _deleteProgress.value = DeleteProgress(idx + 1, total, "All")
            }
            dao.deleteAll()
            // Unlike deleteFolder, this also empties the download queue.
            queueDao.deleteAll()
            entryCache.clear()
            try {
                rootDir().deleteRecursively()
            } catch (e: Exception) {
                Unit
            }
        } finally {
            _deleteProgress.value = null
        }
    }

    // ── Cap / queue ────────────────────────────────────────────────────────

    private fun isOverCap(): Boolean = dao.totalBytes() >= _maxCacheBytes.value

    private fun signalCapReached() {
        _capReachedTick.value = System.currentTimeMillis()
    }

    companion object {
        private const val TAG = "OfflineCache"
        private const val PREFS = "backy_ui"
        private const val KEY_ENABLED = "offline_cache_enabled"
        private const val KEY_VIDEO_MODE = "video_cache_mode"
        private const val KEY_ALLOW_BACKGROUND = "offline_cache_allow_background"
        private const val KEY_MAX_BYTES = "offline_cache_max_bytes"

        // Root of filesDir/offline_media/<folder>/<variant>/<filename>; the bucket and variant
        // subdirs are created by `bucketDir()` at write time.
        private const val ROOT_DIR = "offline_media"

        // Variant constants
        const val VAR_THUMB_GRID = "thumb_grid"
        const val VAR_THUMB_VIEWER = "thumb_viewer"
        const val VAR_VIDEO_PROXY = "video_proxy"
        const val VAR_VIDEO_TINYPROXY = "video_tinyproxy"

        // media_type
        const val MEDIA_PHOTO = "photo"
        const val MEDIA_VIDEO = "video"

        // video cache mode values
        const val VIDEO_MODE_NEVER = "never"
        const val VIDEO_MODE_360P = "360p"
        const val VIDEO_MODE_480P = "480p"

        // limits
        const val MAX_QUEUE_ATTEMPTS = 3
        const val MIN_MAX_BYTES: Long = 2L * 1024 * 1024 * 1024 // 2 GiB
        private const val DEFAULT_FREE_PCT = 0.10
        private const val MIN_CACHE_BODY_BYTES: Long = 256

        /**
         * Camera Roll rows use an empty `folder` column (`""`).
         */
        const val CAMERA_ROLL_FOLDER = ""
    }
}
