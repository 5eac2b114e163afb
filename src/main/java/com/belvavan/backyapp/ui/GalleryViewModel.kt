package com.belvavan.backyapp.ui

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.util.LruCache
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.BackupForegroundService
import com.belvavan.backyapp.BuildConfig
import com.belvavan.backyapp.OfflineCacheForegroundService
import com.belvavan.backyapp.data.BackedUpMedia
import com.belvavan.backyapp.data.BackedUpPageItem
import com.belvavan.backyapp.data.BackedUpRepository
import com.belvavan.backyapp.data.BackupRepository
import com.belvavan.backyapp.data.BackyDatabase
import com.belvavan.backyapp.data.CacheRepairGate
import com.belvavan.backyapp.data.DesktopHealthResult
import com.belvavan.backyapp.data.DeviceDroppedException
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.DriveRepository
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.FaceCluster
import com.belvavan.backyapp.data.FaceMediaRef
import com.belvavan.backyapp.data.Favorite
import com.belvavan.backyapp.data.FavoriteSyncQueueEntity
import com.belvavan.backyapp.data.FolderAlias
import com.belvavan.backyapp.data.FolderMediaItem
import com.belvavan.backyapp.data.FolderMediaRepository
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.data.LocalGallery
import com.belvavan.backyapp.data.ManualGlobalMerge
import com.belvavan.backyapp.data.MediaItem
import com.belvavan.backyapp.data.MemoryFolderAlbumEntity
import com.belvavan.backyapp.data.MemoryFolderEntity
import com.belvavan.backyapp.data.MemoryFolderQueueEntity
import com.belvavan.backyapp.data.OfflineCacheCameraRollOrphanCoverage
import com.belvavan.backyapp.data.OfflineCachePrefetchPhase
import com.belvavan.backyapp.data.OfflineCachePrefetchProgress
import com.belvavan.backyapp.data.OfflineCacheQueueEntity
import com.belvavan.backyapp.data.OfflineCacheRepository
import com.belvavan.backyapp.data.PermanentUploadFailures
import com.belvavan.backyapp.data.SearchUnavailableException
import com.belvavan.backyapp.debug.AppDebugLogCollector
import com.belvavan.backyapp.discovery.DesktopDiscovery
import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.image.AlbumCoverCache
import com.belvavan.backyapp.image.FavoriteThumbnailCache
import com.belvavan.backyapp.remote.BackyHttp
import com.belvavan.backyapp.remote.BackyLanDns
import com.belvavan.backyapp.remote.DesktopRemoteSession
import com.belvavan.backyapp.remote.DesktopSignalingIdStore
import com.belvavan.backyapp.remote.WebRtcQualitySnapshot
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** The key an item goes by in the backed-up sets: its MediaStore id. */
private fun backupKey(item: GalleryItem): Long = item.id

private val GalleryItem.filename: String
    get() = when (this) {
        is GalleryItem.Local -> filename
        is GalleryItem.Remote -> filename
    }

private val GalleryItem.durationSeconds: Double
    get() = when (this) {
        is GalleryItem.Local -> item.duration / 1000.0
        is GalleryItem.Remote -> durationMs / 1000.0
    }

/**
 * Duplicate filenames keep the last item's duration; NaN, zero or negative durations are skipped.
 */
suspend fun GalleryViewModel.buildLocalBackedUpDurationByFilename(): Map<String, Double> {
    val doneKeys = _backedUpThisSession.value
    return galleryItems.value
        .filter { item ->
        backupKey(item) in doneKeys && item.filename.isNotBlank() && !item.durationSeconds.isNaN() && item.durationSeconds > 0.0
    }
        .associate { item -> item.filename to item.durationSeconds }
}

/**
 * Re-checks the current desktop link on pull-to-refresh: SoftOk when fresh health merges,
 * DeviceDropped when the desktop dropped this phone and no repair brought it back, else
 * NeedFullReconnect (no desktop, no relay echo, or a failed probe).
 */
suspend fun GalleryViewModel.classifyPullRefreshSession(): GalleryViewModel.PullRefreshSessionCheck {
    val desktop = _discoveredDesktop.value ?: return GalleryViewModel.PullRefreshSessionCheck.NeedFullReconnect
    // Only a remote link goes through the relay, so a LAN desktop needs no relay echo.
    val echoOk = desktop.linkKind == DesktopLinkKind.UdpLan || withContext(Dispatchers.IO) { echoOk() }
    // Health is checked only after the relay echo succeeds; a trusted 410 (null health) sends the
    // desktop to repair or drop.
    val health = if (echoOk) checkDesktopHealth(desktop) else DesktopHealthResult(ok = false)
    return if (health != null) {
        val merged = health.ok && withContext(Dispatchers.Main) { mergeHealthIfSameDesktop(desktop, health) }
        if (merged) GalleryViewModel.PullRefreshSessionCheck.SoftOk else GalleryViewModel.PullRefreshSessionCheck.NeedFullReconnect
    } else {
        val repaired = withContext(Dispatchers.IO) { repairOrDropDesktop(desktop) }
        if (repaired) GalleryViewModel.PullRefreshSessionCheck.SoftOk else GalleryViewModel.PullRefreshSessionCheck.DeviceDropped
    }
}

suspend fun GalleryViewModel.clearAllForDeviceDropped() {
    // Folder albums are cleared before folders, then both queues are emptied.
    memoryFolderDao.clearFolderAlbums()
    memoryFolderDao.clearFolders()
    memoryFolderQueueDao.deleteAll()
    favoriteSyncQueueDao.deleteAll()
}

/** Manual endpoint. Makes the desktop resolved from [input] the current one and refreshes its disk space in the background. */
suspend fun GalleryViewModel.connectManually(input: String): Boolean {
    val merged = resolveManualDesktop(input) ?: return false
    _discoveredDesktop.value = merged
    // The disk space refresh runs on viewModelScope, so true returns without waiting for it.
    viewModelScope.launch {
        refreshDiskSpaceFor(merged)
    }
    return true
}

/** Server-side totals (backed up + orphan) as (all items, videos). */
fun CameraRollDualStats.serverOfflineCacheTotals(): Pair<Int, Int> {
    val photos = backedUpPhotos + orphanPhotos
    val videos = backedUpVideos + orphanVideos
    // Videos are counted in both values: 7 photos and 2 videos give (9, 2).
    return (photos + videos) to videos
}

fun CameraRollDualStats.offlineCacheItemTarget(): Int =
    orphanPhotos + orphanVideos

fun CameraRollDualStats.offlineCacheVideoTarget(): Int =
    orphanVideos

/**
 * The gallery's one view model. It holds the camera roll, the desktop link and what the screens
 * show, and runs the work behind them; the `GalleryViewModel.x()` extensions in this package are
 * its other members. MainActivity creates it through [Factory]. The state is internal so that
 * those extensions can write it; the screens read the public StateFlows.
 */
class GalleryViewModel(context: Context) : ViewModel() {

    /** Builds the view model for MainActivity from the application context. */
    class Factory(private val activity: ComponentActivity) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            GalleryViewModel(activity.applicationContext) as T
    }

    // ── Dependencies ────────────────────────────────────────────────────────

    internal val context: Context = context.applicationContext
    private val database = BackyDatabase.getDatabase(this.context)
    internal val contentResolver: ContentResolver = this.context.contentResolver
    internal val connectivityManager =
        this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /** The device's camera roll (MediaStore). */
    internal val repository = LocalGallery(this.context)
    internal val backupRepository = BackupRepository(this.context)
    internal val backedUpRepository = BackedUpRepository(database.backedUpDao())
    internal val folderMediaRepository = FolderMediaRepository(database.folderMediaDao())
    internal val offlineCacheRepository = OfflineCacheRepository(
        this.context,
        database.offlineCacheDao(),
        database.offlineCacheQueueDao(),
    )
    internal val driveRepository = DriveRepository(this.context)
    internal val albumCoverCache = AlbumCoverCache(this.context)
    internal val favoriteThumbnailCache = FavoriteThumbnailCache(this.context)
    internal val signalingSession = DesktopRemoteSession.getInstance(this.context)
    internal val memoryFolderDao = database.memoryFolderDao()
    internal val memoryFolderQueueDao = database.memoryFolderQueueDao()
    internal val favoriteDao = database.favoriteDao()
    internal val favoriteSyncQueueDao = database.favoriteSyncQueueDao()
    internal val folderAliasDao = database.folderAliasDao()

    // ── Shared state ────────────────────────────────────────────────────────

    /** The camera roll, newest first. */
    internal val _mediaItems = MutableStateFlow<List<MediaItem>>(emptyList())
    val mediaItems: StateFlow<List<MediaItem>> = _mediaItems.asStateFlow()

    /** The desktop in use: found on the LAN, typed in by hand, or reached through the relay. */
    internal val _discoveredDesktop = MutableStateFlow<DiscoveredServer?>(null)
    val discoveredDesktop: StateFlow<DiscoveredServer?> = _discoveredDesktop.asStateFlow()

    /** True while the app is in the foreground (set by the process lifecycle observer). */
    internal val _isInForeground = MutableStateFlow(true)

    /** The desktop's backup folders ("default" is the Camera Roll). */
    internal val _serverFolders = MutableStateFlow<List<BackupRepository.ServerFolder>>(emptyList())
    val serverFolders: StateFlow<List<BackupRepository.ServerFolder>> = _serverFolders.asStateFlow()

    /** The desktop's disk figures from GET /status, or null before the first answer. */
    internal val _diskSpace = MutableStateFlow<DiskSpace?>(null)
    val diskSpace: StateFlow<DiskSpace?> = _diskSpace.asStateFlow()

    fun getLocalGallery(): LocalGallery = repository

    // ── Camera roll; batch backup; one upload or repair; free up space ──

    internal val _backedUpIds = MutableStateFlow<Set<Long>>(emptySet())
    internal val _backedUpThisSession = MutableStateFlow<Set<Long>>(emptySet())
    internal val _failedBackups = MutableStateFlow<Map<Long, String>>(emptyMap())
    internal val _batchBackupRunning = MutableStateFlow(false)
    val batchBackupRunning: StateFlow<Boolean> = _batchBackupRunning.asStateFlow()
    internal val _batchBackupCurrentItemId = MutableStateFlow<Long?>(null)
    val batchBackupCurrentItemId: StateFlow<Long?> = _batchBackupCurrentItemId.asStateFlow()
    internal val _batchBackupJustCompletedId = MutableStateFlow<Long?>(null)
    val batchBackupJustCompletedId: StateFlow<Long?> = _batchBackupJustCompletedId.asStateFlow()
    internal val _batchBackupProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    /** Progress of the item being uploaded, 0..1, or null between items. */
    internal val _backupProgress = MutableStateFlow<Float?>(null)
    /** (items left to back up, items in the plan). */
    internal val _backupPlan = MutableStateFlow(0 to 0)
    val backupProgress: StateFlow<Pair<Int, Int>> = _backupPlan.asStateFlow()
    internal val _uploadState = MutableStateFlow<UploadState>(UploadState.Idle)
    val uploadState: StateFlow<UploadState> = _uploadState.asStateFlow()
    internal val _freeUpSpaceInProgress = MutableStateFlow(false)
    internal val _freeUpSpaceProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    /** The camera roll against what the desktop holds (photos, videos, bytes), or null until counted. */
    internal val _cameraRollDualStats = MutableStateFlow<CameraRollDualStats?>(null)
    val cameraRollDualStats: StateFlow<CameraRollDualStats?> = _cameraRollDualStats.asStateFlow()
    /** The camera-roll tile's cover: the newest still, as a URI string ("" when none). */
    internal val _coverUri = MutableStateFlow("")
    val coverUri: StateFlow<String> = _coverUri.asStateFlow()
    /** Bytes of camera-roll items not backed up yet. */
    internal val _notBackedUpBytes = MutableStateFlow(0L)
    val notBackedUpBytes: StateFlow<Long> = _notBackedUpBytes.asStateFlow()
    /** True when some camera-roll items are backed up and could leave the phone. */
    internal val _canFreeUp = MutableStateFlow(false)
    val canFreeUp: StateFlow<Boolean> = _canFreeUp.asStateFlow()
    /** Bytes a free-up would give back. */
    internal val _freeUpSpaceBatchSizeBytes = MutableStateFlow(0L)
    val freeUpSpaceBatchSizeBytes: StateFlow<Long> = _freeUpSpaceBatchSizeBytes.asStateFlow()
    /** The camera roll as the album grid shows it. */
    internal val _galleryItems = MutableStateFlow<List<GalleryItem>>(emptyList())
    val galleryItems: StateFlow<List<GalleryItem>> = _galleryItems.asStateFlow()
    /** Server filenames of the backed-up camera-roll items, by MediaStore id. */
    internal val _backedUpFileMap = MutableStateFlow<Map<Long, String>>(emptyMap())
    val backedUpFileMap: StateFlow<Map<Long, String>> = _backedUpFileMap.asStateFlow()
    internal val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()
    val failedBackups: StateFlow<Map<Long, String>> = _failedBackups.asStateFlow()

    /** The inputs of the camera-roll stats and of the backup plan. */
    data class CameraRollStatsDeps(
        val media: List<MediaItem>,
        val roomIds: Set<Long>,
        val sessionIds: Set<Long>,
        val backedUp: List<BackedUpMedia>,
        val serverPages: List<BackedUpMedia>,
    )

    /** This phone's backed-up items as Room keeps them. */
    internal val _backedUpItems = MutableStateFlow<List<BackedUpMedia>>(emptyList())
    /** Backed-up items paged in from the desktop past the [ROOM_CACHE_SIZE] that Room keeps. */
    internal val _serverFetchedPages = MutableStateFlow<List<BackedUpMedia>>(emptyList())
    internal var _hasMoreBackedUp = true
    internal var _isLoadingMore = false
    /** The reload the MediaStore observer started last. */
    internal var mediaReloadJob: Job? = null
    private val mediaObserver = MediaObserver(this, Handler(Looper.getMainLooper()))
    /** Items the desktop refused for good; the batch leaves them out until a repair succeeds. */
    private val permanentUploadFailures = PermanentUploadFailures()
    private var batchBackupJob: Job? = null
    /** True from the start of a repair upload until it ends. */
    internal var mediaRepairInProgress = false
    private val backupPrefs = this.context.getSharedPreferences("backy_backup", Context.MODE_PRIVATE)

    /** Whether the batch backup was left playing; it starts again whenever a desktop is found. */
    internal var batchBackupPlayPreference: Boolean
        get() = backupPrefs.getBoolean("batch_backup_play", false)
        set(value) = backupPrefs.edit().putBoolean("batch_backup_play", value).apply()

    private val cameraRollStatsDeps =
        combine(_mediaItems, _backedUpIds, _backedUpThisSession, _backedUpItems, _serverFetchedPages, ::cameraRollDeps)

    init {
        contentResolver.registerContentObserver(MediaStore.Files.getContentUri("external"), true, mediaObserver)
        viewModelScope.launch { backedUpRepository.observeAll().collect { _backedUpItems.value = it } }
        viewModelScope.launch { backedUpRepository.backedUpMediaIds().collect { updateBackedUpIds(this@GalleryViewModel, it) } }
        viewModelScope.launch {
            BackedUpFileMapFlow(backedUpRepository.observeAll()).collect { _backedUpFileMap.value = it }
        }
        // The grid: the roll, then the backed-up items no longer on the phone.
        viewModelScope.launch {
            combine(_mediaItems, _serverFetchedPages, _backedUpItems, _discoveredDesktop) { media, served, uploaded, desktop ->
                GalleryItemsBuilder(context)(media, served, uploaded, desktop)
            }.collect { _galleryItems.value = it }
        }
        viewModelScope.launch { CoverUriFlow(galleryItems).collect { _coverUri.value = it.orEmpty() } }
        viewModelScope.launch {
            combine(cameraRollStatsDeps, _diskSpace) { deps, space -> cameraRollDualStats(deps, space) }.collect { stats ->
                CameraRollDualStatsSaver(this@GalleryViewModel)(stats)
                _notBackedUpBytes.value = stats.unbackedBytes
            }
        }
        viewModelScope.launch {
            cameraRollStatsDeps.collect { deps ->
                _backupPlan.value = computeBackupProgress(deps.media, deps.roomIds, deps.sessionIds, deps.backedUp, deps.serverPages)
                _canFreeUp.value = deps.media.any { it.id in deps.roomIds || it.id in deps.sessionIds }
                _freeUpSpaceBatchSizeBytes.value = FreeUpSpaceBatchSizeCalculator()(deps.media, deps.roomIds, deps.sessionIds)
            }
        }
        // The desktop hears the plan through GET /status.
        viewModelScope.launch { combine(_discoveredDesktop, backupProgress, ::backupProgressOf).collect { onBackupStatusForServer(it) } }
        viewModelScope.launch { _discoveredDesktop.collect { DesktopForBatchBackupHandler(this@GalleryViewModel)(it) } }
        viewModelScope.launch {
            combine(_discoveredDesktop, _mediaItems, DesktopForSyncPairer()).collect { DesktopSyncPairHandler(this@GalleryViewModel)(it) }
        }
    }

    override fun onCleared() {
        contentResolver.unregisterContentObserver(mediaObserver)
    }

    /** Keeps the latest camera-roll stats in the backup prefs (removed when null). */
    internal suspend fun saveCachedCameraRollDualStats(value: CameraRollDualStats?) = withContext(Dispatchers.IO) {
        val json = value?.let {
            JSONObject()
                .put("phonePhotos", it.phonePhotos).put("phoneVideos", it.phoneVideos).put("phoneBytes", it.phoneBytes)
                .put("backedUpPhotos", it.backedUpPhotos).put("backedUpVideos", it.backedUpVideos)
                .put("backedUpBytes", it.backedUpBytes).put("orphanPhotos", it.orphanPhotos)
                .put("orphanVideos", it.orphanVideos).put("unbackedBytes", it.unbackedBytes)
                .put("totalFootprintBytes", it.totalFootprintBytes)
                .toString()
        }
        backupPrefs.edit().putString("camera_roll_dual_stats", json).apply()
    }

    /** Reads an album's items again; the camera roll ("camera", or no album) from MediaStore. */
    fun refreshAlbumContent(folder: String?) {
        if (folder == null || folder == "camera") loadMedia()
    }

    /** The camera grid's load-more: the next page of the desktop's backed-up items, while there are more. */
    fun loadMoreCameraRoll() {
        val url = _discoveredDesktop.value?.url() ?: return
        if (_isLoadingMore || !_hasMoreBackedUp) return
        viewModelScope.launch { loadMoreBackedUp(url) }
    }

    /**
     * The first reconcile with a desktop (Room holds nothing yet): what it already keeps of this
     * phone (GET /sync, the newest [ROOM_CACHE_SIZE]) is recorded as backed up, so the batch skips it.
     */
    internal suspend fun runSync(url: String) {
        _syncState.value = SyncState.Syncing(0f)
        AppDebugLogCollector.logSyncStarted(url)
        val items = backupRepository.fetchSyncList(url, backupProgress.value.second.takeIf { it > 0 }).getOrElse {
            _syncState.value = SyncState.Idle
            // A sync cut off by a change of link (the LAN desktop taking over) runs again on the new one.
            _discoveredDesktop.value?.url()?.takeIf { it != url }?.let { runSync(it) }
            return
        }
        backedUpRepository.insertAll(
            items.map { BackedUpMedia(it.id, it.mediaId, url, it.filename, it.receivedAt * 1000, it.originalDateAdded, it.durationMs) }
        )
        AppDebugLogCollector.logSyncCompleted(url, items.size)
        _syncState.value = SyncState.Ready
    }

    /** The backup gauge's play/pause. Pausing keeps the batch stopped until it is played again. */
    fun onBatchBackupToggle() {
        if (_batchBackupRunning.value) {
            batchBackupPlayPreference = false
            batchBackupJob?.cancel()
        } else {
            batchBackupPlayPreference = true
            startBatchBackup()
        }
    }

    /** Starts the batch backup to the current desktop, in a foreground service, unless it runs already. */
    fun startBatchBackup() {
        val desktop = _discoveredDesktop.value ?: return
        if (batchBackupJob?.isActive == true) return
        BackupForegroundService.start(context)
        startBatchBackup(desktop, permanentUploadFailures)
    }

    /** The desktop went away: the batch stops; the play preference stays, so it resumes with the desktop. */
    internal fun pauseBatchBackupDueToOffline() {
        batchBackupJob?.cancel()
    }

    internal fun refreshPermanentUploadFailures() {
        publishPermanentUploadFailures(permanentUploadFailures)
    }

    fun startBatchBackup(desktop: DiscoveredServer, failureTracker: PermanentUploadFailures) {
        batchBackupJob = viewModelScope.launch {
            try {
                val batchUploadedIds = mutableSetOf<Long>()
                while (isActive) {
                    // Each item goes to the desktop in use now: the link may change under the batch
                    // (the LAN desktop taking over from the relay).
                    val baseUrl = _discoveredDesktop.value?.url() ?: desktop.url()
                    val items = _mediaItems.value
                    // batchUploadedIds covers items uploaded in this run, so they are skipped even
                    // before the backed-up sets show them.
                    val excludeIds = _backedUpIds.value + _backedUpThisSession.value + batchUploadedIds
                    val next = items
                        .filter { failureTracker.pending(it.id, excludeIds) }
                        .sortedBy { it.dateAdded }
                        .firstOrNull()
                    if (next == null) {
                        // Suspend until some item becomes pending again
                        combine(
                            _mediaItems,
                            _backedUpIds,
                            _backedUpThisSession,
                            _failedBackups
                        ) { media, backedUp, session, _ ->
                            val pendingExclude = backedUp + session + batchUploadedIds
                            media.any { item -> failureTracker.pending(item.id, pendingExclude) }
                        }
                            .first { it }
                        // Loop back to pick the oldest pending item again rather than using
                        // whichever item woke the wait.
                        continue
                    }
                    withContext(Dispatchers.Main.immediate) {
                        _batchBackupRunning.value = true
                        _batchBackupCurrentItemId.value = next.id
                        _batchBackupProgress.value = Pair(0, 0)
                    }
                    // Pass a plan total only when a positive one is known, otherwise null.
                    val planTotal = backupProgress.value.second.takeIf { it > 0 }
                    val uploadResult = backupRepository
                        .uploadToDesktop(next, baseUrl, { }, planTotal)
                    withContext(Dispatchers.Main.immediate) {
                        _backupProgress.value = null
                        _batchBackupProgress.value = null
                    }
                    // A failed Result records nothing, so the same item can be picked again after
                    // the pause.
                    val result = uploadResult.getOrNull()
                    if (result != null) {
                        // Recording the permanent failure lets failureTracker.pending exclude this
                        // item from later picks.
                        if (result.permanentFailure) {
                            failureTracker.record(next.id, result)
                            publishPermanentUploadFailures(failureTracker)
                            AppDebugLogCollector.logUploadFailed(
                                baseUrl,
                                result.error ?: "Manual repair required"
                            )
                        }
                        if (result.success) {
                            // Use the local display name when the server returns no filename.
                            val desktopFilename = result.filename ?: next.displayName
                            backedUpRepository.markBackedUp(
                                serverId = result.serverId,
                                mediaId = next.id,
                                desktopUrl = baseUrl,
                                filename = desktopFilename,
                                originalDateAdded = next.dateAdded,
                                durationMs = next.duration
                            )
                            enqueueOfflineCacheAfterBackup(desktopFilename, next.isVideo)
                            batchUploadedIds.add(next.id)
                            _backedUpThisSession.value = _backedUpThisSession.value + next.id
                            withContext(Dispatchers.Main.immediate) {
                                _batchBackupJustCompletedId.value = next.id
                                // A separate coroutine clears the just-completed marker after 1.2
                                // s so the loop is not held up.
                                viewModelScope.launch {
                                    delay(1_200)
                                    _batchBackupJustCompletedId.value = null
                                }
                            }
                        }
                    }
                    delay(800)
                }
            } finally {
                // This runs on cancellation or error too, resetting the batch state and stopping
                // the foreground service.
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    _batchBackupRunning.value = false
                    _batchBackupCurrentItemId.value = null
                    _batchBackupJustCompletedId.value = null
                    BackupForegroundService.stop(context)
                }
            }
        }
    }

    /** Shows the items that failed for good (the viewer marks them) until a repair clears them. */
    internal fun publishPermanentUploadFailures(failureTracker: PermanentUploadFailures) {
        _failedBackups.value = failureTracker.snapshot()
    }

    internal fun reportUploadProgress(progress: Float) {
        _uploadState.value = UploadState.Uploading(progress)
    }

    /** Why a repair cannot start now (see [mediaRepairBlockReason]), or null. */
    fun repairBlockReason(): String? = mediaRepairBlockReason(
        automaticBackupRunning = _batchBackupRunning.value,
        uploadRunning = _uploadState.value is UploadState.Uploading,
        syncRunning = _syncState.value is SyncState.Syncing,
        desktopConnected = _discoveredDesktop.value != null,
    )

    /** The viewer's send button: uploads [item] to the desktop now. */
    fun sendToDesktop(item: GalleryItem.Local) {
        val url = _discoveredDesktop.value?.url() ?: return
        _uploadState.value = UploadState.Uploading(0f)
        AppDebugLogCollector.logUploadStarted(url, item.filename)
        viewModelScope.launch { uploadToDesktopRun(false, item.item, url, permanentUploadFailures) }
    }

    /** Uploads [item] again over its copy on the desktop; returns why it cannot start, or null once started. */
    fun repairMedia(item: MediaItem): String? {
        repairBlockReason()?.let { return it }
        val url = _discoveredDesktop.value?.url() ?: return null
        mediaRepairInProgress = true
        _uploadState.value = UploadState.Uploading(0f)
        AppDebugLogCollector.logUploadStarted(url, item.displayName)
        viewModelScope.launch { uploadToDesktopRun(true, item, url, permanentUploadFailures) }
        return null
    }

    /**
     * The menu's repair: [input] is "kind:filename" (image or video, and the name on the phone or
     * on the desktop). Returns why nothing started, or null once the repair runs.
     */
    fun repairMediaByName(input: String): String? {
        val kind = input.substringBefore(':', "").trim().lowercase()
        val name = input.substringAfter(':').trim()
        val item = _mediaItems.value.firstOrNull {
            (it.displayName == name || _backedUpFileMap.value[it.id] == name) && it.isVideo == (kind == "video")
        } ?: return "No ${kind.ifEmpty { "image" }} named $name on this phone"
        return repairMedia(item)
    }

    /**
     * The camera-roll items that stay on the phone: all but the free-up batch (the oldest backed-up
     * items, as many as [FreeUpSpaceBatchSizeCalculator] counts).
     */
    fun getItemsToKeepForFreeUp(items: List<GalleryItem.Local>): List<GalleryItem.Local> {
        val backedUp = _backedUpIds.value + _backedUpThisSession.value
        val batch = items.filter { it.id in backedUp }.sortedBy { it.dateForSorting }.take(FREE_UP_BATCH_MAX_ITEMS).toSet()
        return items.filter { it !in batch }
    }

    /** The free-up ended with nothing deleted: the progress goes and the roll stays as it was. */
    fun undoFreeUpSpace(items: List<GalleryItem.Local>) {
        _freeUpSpaceInProgress.value = false
        _freeUpSpaceProgress.value = null
    }

    /** The backed-up copies were deleted from the phone: the roll is read again. */
    fun finishFreeUpSpace(items: List<GalleryItem.Local>) {
        _freeUpSpaceInProgress.value = false
        _freeUpSpaceProgress.value = null
        loadMedia()
    }

    /** The system's delete request answered (any result): the roll is read again. */
    fun onFreeUpDeleteRequestComplete() {
        _freeUpSpaceInProgress.value = false
        _freeUpSpaceProgress.value = null
        viewModelScope.launch { FreeUpDeleteRequestCompleteHandler(this@GalleryViewModel)(this) }
    }

    // ── Albums; feed; memory folders; favorites; covers; jump ──

    /** The desktop's memory folders (virtual folders grouping albums). */
    internal val _memoryFolders = MutableStateFlow<List<MemorySemanticFolder>>(emptyList())
    val memoryFolders: StateFlow<List<MemorySemanticFolder>> = _memoryFolders.asStateFlow()
    internal val _memoryHierarchyRefreshing = MutableStateFlow(false)
    val memoryHierarchyRefreshing: StateFlow<Boolean> = _memoryHierarchyRefreshing.asStateFlow()
    /** Album covers by folder name (cached image URIs). */
    internal val _folderCoverUris = MutableStateFlow<Map<String, String>>(emptyMap())
    val folderCoverUris: StateFlow<Map<String, String>> = _folderCoverUris.asStateFlow()
    /** The first previews of each album, by folder name. */
    internal val _folderPreviewUris = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val folderPreviewUris: StateFlow<Map<String, List<String>>> = _folderPreviewUris.asStateFlow()
    /** The items of each desktop album loaded so far, by folder name. */
    internal val _folderGalleryItems = MutableStateFlow<Map<String, List<GalleryItem>>>(emptyMap())
    val folderGalleryItems: StateFlow<Map<String, List<GalleryItem>>> = _folderGalleryItems.asStateFlow()
    /** The "All memories" feed loaded so far, and the number of items it holds in all. */
    internal val _allMemoriesFeedItems = MutableStateFlow<List<GalleryItem>>(emptyList())
    val allMemoriesFeedItems: StateFlow<List<GalleryItem>> = _allMemoriesFeedItems.asStateFlow()
    internal val _allMemoriesFeedTotalCount = MutableStateFlow(0)
    val allMemoriesFeedTotalCount: StateFlow<Int> = _allMemoriesFeedTotalCount.asStateFlow()
    internal val _favoritesGalleryItems = MutableStateFlow<List<GalleryItem>>(emptyList())
    val favoritesGalleryItems: StateFlow<List<GalleryItem>> = _favoritesGalleryItems.asStateFlow()
    internal val _favoritesLoading = MutableStateFlow(false)
    val favoritesLoading: StateFlow<Boolean> = _favoritesLoading.asStateFlow()
    /** Favorites as (folder, filename) keys; the Camera Roll's folder is "default". */
    internal val _favoriteIds = MutableStateFlow<Set<Pair<String, String>>>(emptySet())
    val favoriteIds: StateFlow<Set<Pair<String, String>>> = _favoriteIds.asStateFlow()

    /** Folder-name aliases set on this phone, by folder (see FolderAliasSync). */
    internal val _folderAliases = MutableStateFlow<Map<String, FolderAlias>>(emptyMap())
    /** Bumped when a user-set album cover is saved, so the tiles' covers are worked out again. */
    internal val _folderCoverRefreshTrigger = MutableStateFlow(0)

    companion object {
        /** Backed-up camera-roll items the Room cache holds before /backed_up pages take over. */
        internal const val ROOM_CACHE_SIZE = 100
        /** Items per page of /backed_up, /favorites and the feed. */
        internal const val PAGE_SIZE = 50
        /** Id prefix of the desktop's album folders in the albums hierarchy. */
        private const val ALBUM_FOLDER_PREFIX = "album:"
        /** Minutes in background before the remote links are cut (the setting's default). */
        const val backgroundIdleCutoffMinutes = 1
    }

    /** Desktop albums whose listing may hold more pages than are loaded, by folder name. */
    private val folderHasMore = ConcurrentHashMap<String, Boolean>()
    /** One page load at a time per desktop album; a load waits for the one under way. */
    private val folderPageLocks = ConcurrentHashMap<String, Mutex>()
    private val allMemoriesFeedLock = Mutex()
    private val memoryFolderQueueLock = Mutex()
    private val serverFoldersPrefs = this.context.getSharedPreferences("backy_server_folders", Context.MODE_PRIVATE)

    init {
        // The desktop's folders as last seen, until the desktop is reached.
        if (_serverFolders.value.isEmpty()) _serverFolders.value = loadCachedServerFolders()
        // Their cached first pages at once, whether or not a desktop is reached.
        viewModelScope.launch { LoadAllCachedFolderGalleriesAction(this@GalleryViewModel)() }
        // The Albums page's memory folders follow the Room cache.
        viewModelScope.launch {
            combine(memoryFolderDao.observeFolders(), memoryFolderDao.observeFolderAlbums()) { folders, links ->
                buildMemorySemanticFolders(folders, links)
            }.collect { _memoryFolders.value = it }
        }
        viewModelScope.launch { FolderAliasSync(this@GalleryViewModel)() }
        // Favorites as hearts (keys) and as the Favorites page (newest first).
        viewModelScope.launch {
            FavoriteKeysFlow(favoriteDao.observeAll()).collect { _favoriteIds.value = it }
        }
        viewModelScope.launch {
            val toItems = FavoritesGalleryItemsMapper(context)
            combine(favoriteDao.observeAll(), _discoveredDesktop) { list, server ->
                toItems(list.sortedByDescending { it.addedAt }, server)
            }.collect { _favoritesGalleryItems.value = it }
        }
        // The album tiles' covers and previews.
        viewModelScope.launch {
            val covers = FolderCoverUrisBuilder(this@GalleryViewModel)
            val previews = FolderPreviewUrisBuilder(this@GalleryViewModel)
            combine(_folderGalleryItems, _serverFolders, _folderCoverRefreshTrigger) { items, folders, trigger ->
                covers(items, folders, trigger) to previews(items, folders, trigger)
            }.collect { (coverUris, previewUris) ->
                _folderCoverUris.value = coverUris
                _folderPreviewUris.value = previewUris
            }
        }
        viewModelScope.launch {
            val refreshCovers = AlbumCoverRefresh(this@GalleryViewModel)
            combine(_galleryItems, _folderGalleryItems, _favoritesGalleryItems, _discoveredDesktop) { camera, folders, favorites, desktop ->
                refreshCovers(camera, folders, favorites, desktop)
            }.collect()
        }
        // Each time the desktop or its folder list changes (once both are known): what was queued
        // while offline goes out first, then the memory folders, the albums' cache and the feed
        // are read anew.
        viewModelScope.launch {
            combine(_discoveredDesktop, _serverFolders) { desktop, folders ->
                desktop?.url()?.takeIf { folders.isNotEmpty() } to folders.map { it.name }.filter { it != "default" }.toSet()
            }.distinctUntilChanged().collect { (url, names) ->
                if (url == null) return@collect
                syncPendingFavoriteOps(url)
                syncPendingFolderAliases(url)
                if (syncPendingMemoryFolderOps(url)) return@collect
                if (queueRemaining() == 0) syncMemoryFoldersFromServer(url, names)
                preloadMissingFolders(names, url)
                LoadAllCachedFolderGalleriesAction(this@GalleryViewModel)()
                reloadAllMemoriesFeed()
            }
        }
    }

    private fun loadCachedServerFolders(): List<BackupRepository.ServerFolder> {
        val array = JSONArray(serverFoldersPrefs.getString("folders", null) ?: "[]")
        return (0 until array.length()).map { i ->
            val json = array.getJSONObject(i)
            BackupRepository.ServerFolder(
                name = json.getString("name"),
                displayName = json.optString("displayName").ifBlank { null },
                path = json.optString("path"),
                count = json.optInt("count"),
                photoCount = json.optInt("photoCount"),
                videoCount = json.optInt("videoCount"),
                sizeBytes = json.optLong("sizeBytes"),
            )
        }
    }

    /**
     * Moves the device id kept in SharedPreferences by older installs into Room (DeviceIdManager
     * does this on its first read), off the main thread and before the cached items, whose URLs
     * carry the id, are read.
     */
    internal suspend fun migrateSharedPrefsToRoomIfNeeded() {
        withContext(Dispatchers.IO) { DeviceIdManager.getOrCreateDeviceId(context) }
    }

    /** Keeps the desktop's folder list for the next start. */
    internal fun saveCachedServerFolders(folders: List<BackupRepository.ServerFolder>) {
        val array = JSONArray()
        folders.forEach { f ->
            array.put(
                JSONObject().put("name", f.name).put("displayName", f.displayName.orEmpty()).put("path", f.path)
                    .put("count", f.count).put("photoCount", f.photoCount).put("videoCount", f.videoCount)
                    .put("sizeBytes", f.sizeBytes)
            )
        }
        serverFoldersPrefs.edit().putString("folders", array.toString()).apply()
    }

    /** The desktop's folders with the names given to them on this phone. */
    internal fun applyLocalFolderAliases(
        raw: List<BackupRepository.ServerFolder>,
        aliases: Map<String, FolderAlias>,
    ): List<BackupRepository.ServerFolder> =
        raw.map { f -> aliases[f.name]?.let { f.copy(displayName = it.displayName) } ?: f }

    /** Sends the album names given while offline. */
    private suspend fun syncPendingFolderAliases(url: String) {
        for (alias in folderAliasDao.getPendingSync()) {
            if (backupRepository.setFolderDisplayName(url, alias.folder, alias.displayName).isSuccess) {
                folderAliasDao.upsert(alias.copy(pendingSync = false))
            }
        }
    }

    /** A /backed_up entry as the folder cache keeps it: dated by its original date, else by its upload (seconds). */
    private fun BackedUpPageItem.toFolderMedia(folder: String, desktopUrl: String) = FolderMediaItem(
        folder = folder,
        serverId = id,
        filename = filename,
        desktopUrl = desktopUrl,
        dateForSorting = if (originalDateAdded != 0L) originalDateAdded else receivedAtUnix,
        durationMs = durationMs,
    )

    private fun FolderMediaItem.toGalleryItem() = GalleryItem.Remote(
        id = serverId,
        filename = filename,
        desktopUrl = _discoveredDesktop.value?.url() ?: desktopUrl,
        dateForSorting = dateForSorting,
        durationMs = durationMs,
        folder = folder,
        deviceId = DeviceIdManager.getOrCreateDeviceId(context),
    )

    /** Opens a desktop album: its cached first page at once, then the desktop's first page. */
    fun loadFolderGallery(folderId: String, desktopUrl: String?) {
        viewModelScope.launch {
            loadFolderGalleryFromCache(folderId)
            if (desktopUrl == null) return@launch
            folderPageLocks.getOrPut(folderId) { Mutex() }.withLock {
                val page = backupRepository.fetchBackedUpPage(desktopUrl, 0, PAGE_SIZE, folderId).getOrNull()
                    ?: return@withLock
                val rows = page.map { it.toFolderMedia(folderId, desktopUrl) }
                folderMediaRepository.insertAll(rows)
                folderHasMore[folderId] = page.size == PAGE_SIZE
                _folderGalleryItems.value = _folderGalleryItems.value + (folderId to rows.map { it.toGalleryItem() })
            }
        }
    }

    /** Shows the first cached page of a desktop album that has none shown yet. */
    internal suspend fun loadFolderGalleryFromCache(folder: String) {
        if (folder in _folderGalleryItems.value) return
        val rows = folderMediaRepository.getPage(folder, PAGE_SIZE, 0)
        if (rows.isEmpty()) return
        folderHasMore[folder] = rows.size == PAGE_SIZE
        _folderGalleryItems.value = _folderGalleryItems.value + (folder to rows.map { it.toGalleryItem() })
    }

    /** Appends a desktop album's next page: from the desktop when connected, else from the cache. */
    internal suspend fun appendNextFolderGalleryPage(folder: String) = folderPageLocks.getOrPut(folder) { Mutex() }.withLock {
        if (!hasMoreFolderItems(folder)) return@withLock
        val loaded = _folderGalleryItems.value[folder].orEmpty()
        val desktopUrl = _discoveredDesktop.value?.url()
        val rows = if (desktopUrl != null) {
            val page = backupRepository.fetchBackedUpPage(desktopUrl, loaded.size, PAGE_SIZE, folder).getOrNull()
                ?: return@withLock
            page.map { it.toFolderMedia(folder, desktopUrl) }.also { folderMediaRepository.insertAll(it) }
        } else {
            folderMediaRepository.getPage(folder, PAGE_SIZE, loaded.size)
        }
        folderHasMore[folder] = rows.size == PAGE_SIZE
        _folderGalleryItems.value = _folderGalleryItems.value + (folder to loaded + rows.map { it.toGalleryItem() })
    }

    /** False once a short page showed the album's end. */
    fun hasMoreFolderItems(albumId: String): Boolean = folderHasMore[albumId] ?: true

    /** Loads every page of a desktop album; returns its item count. */
    internal suspend fun ensureAllFolderGalleryLoaded(folder: String): Int {
        while (hasMoreFolderItems(folder)) {
            val before = _folderGalleryItems.value[folder].orEmpty().size
            appendNextFolderGalleryPage(folder)
            if (_folderGalleryItems.value[folder].orEmpty().size == before) break
        }
        return _folderGalleryItems.value[folder].orEmpty().size
    }

    /** Fills the folder cache with every item the desktop holds in [folder]. */
    internal suspend fun preloadFolderMediaCacheFromServer(folder: String, desktopUrl: String) {
        var offset = 0
        while (true) {
            val page = backupRepository.fetchBackedUpPage(desktopUrl, offset, PAGE_SIZE, folder).getOrNull() ?: return
            folderMediaRepository.insertAll(page.map { it.toFolderMedia(folder, desktopUrl) })
            if (page.size < PAGE_SIZE) return
            offset += page.size
        }
    }

    /** The first two items' thumbnails (a phone video has none). */
    internal fun firstTwoPreviewUrisFromItems(items: List<GalleryItem>): List<String> =
        items.asSequence().mapNotNull { item ->
            when (item) {
                is GalleryItem.Remote -> item.thumbnailUrl
                is GalleryItem.Local -> item.uri.takeUnless { item.isVideo }
            }
        }.take(2).toList()

    /**
     * The two pictures of an album tile: each slot's cached cover (set by the user, or fetched for
     * it), else the album's first items; null when there is neither.
     */
    internal fun resolveFolderPreviewUris(folder: String, items: List<GalleryItem>): List<String>? {
        val fromItems = firstTwoPreviewUrisFromItems(items)
        val uris = (0..1).mapNotNull { slot ->
            // The file's time tells a new cover from the one it replaced, so the tile loads it.
            albumCoverCache.getCacheFile(folder, slot)?.let { "file://${it.absolutePath}?v=${it.lastModified()}" }
                ?: fromItems.getOrNull(slot)
        }
        return uris.ifEmpty { null }
    }

    /** Appends the next page of the "All memories" feed: every album's cached items, newest first. */
    internal suspend fun appendNextAllMemoriesFeedPage() = allMemoriesFeedLock.withLock {
        val loaded = _allMemoriesFeedItems.value
        val total = folderMediaRepository.getGlobalCount()
        _allMemoriesFeedTotalCount.value = total
        if (loaded.size >= total) return@withLock
        val page = folderMediaRepository.getGlobalPage(PAGE_SIZE, loaded.size)
        _allMemoriesFeedItems.value = loaded + page.map { it.toGalleryItem() }
    }

    internal suspend fun ensureAllMemoriesFeedLoaded() {
        do {
            val before = _allMemoriesFeedItems.value.size
            appendNextAllMemoriesFeedPage()
        } while (_allMemoriesFeedItems.value.size > before)
    }

    /** Reads the feed again from its first page, once the albums' cache has changed. */
    private suspend fun reloadAllMemoriesFeed() {
        allMemoriesFeedLock.withLock { _allMemoriesFeedItems.value = emptyList() }
        appendNextAllMemoriesFeedPage()
    }

    /**
     * Writes a desktop snapshot into the Room cache the Albums page reads. A folder whose id is
     * "album:<name>" is one of the desktop's album folders, not a memory folder: its item (the
     * album itself) becomes a link of the album to the memory folder holding it. Links to albums
     * the desktop does not list ([folderNames]) are dropped.
     */
    internal suspend fun applyMemoryFolderSnapshot(
        snapshot: BackupRepository.MemoryFoldersSnapshot,
        folderNames: Set<String>,
    ) {
        val albumFolders = snapshot.folders.filter { it.id.startsWith(ALBUM_FOLDER_PREFIX) }.associateBy { it.id }
        val folders = snapshot.folders.filter { it.id !in albumFolders }.map {
            MemoryFolderEntity(it.id, it.title, it.parentId, it.createdBy, it.sortOrder, it.updatedAt)
        }
        val links = snapshot.items.mapNotNull { item ->
            val folderId = albumFolders[item.folderId]?.let { it.parentId } ?: item.folderId.takeIf { it !in albumFolders }
            folderId?.let { MemoryFolderAlbumEntity(it, item.albumName, item.addedAt) }
        }
        memoryFolderDao.replaceSnapshot(folders, links)
        if (folderNames.isNotEmpty()) memoryFolderDao.pruneAlbumLinks(folderNames.toList())
    }

    /** Reads the memory folders from the desktop (GET /albums_hierarchy) into the Room cache. */
    internal suspend fun syncMemoryFoldersFromServer(url: String, localNames: Set<String>) {
        _memoryHierarchyRefreshing.value = true
        try {
            val result = backupRepository.fetchMemoryFoldersSnapshot(url)
            result.getOrNull()?.let { applyMemoryFolderSnapshot(it, localNames) }
            if (result.exceptionOrNull() is DeviceDroppedException) clearAllForDeviceDropped()
        } finally {
            _memoryHierarchyRefreshing.value = false
        }
    }

    /**
     * Sends the queued folder operations to the desktop, oldest first; each row goes once the
     * desktop took it. The first failure stops the drain, so the rest keep their order for the
     * next call. Returns true when the desktop dropped this device (the local state is cleared).
     */
    internal suspend fun syncPendingMemoryFolderOps(baseUrl: String): Boolean = memoryFolderQueueLock.withLock {
        // Queue is read once; rows added afterwards wait for a later call.
        val pending = withContext(Dispatchers.IO) { memoryFolderQueueDao.getAllOrdered() }
        for (row in pending) {
            val result = when (row.op) {
                MemoryFolderQueueEntity.OP_CREATE ->
                    backupRepository.createMemoryFolder(baseUrl, row.title.orEmpty(), row.folderId, row.parentId)
                MemoryFolderQueueEntity.OP_ADD ->
                    backupRepository.addMemoryAlbumToFolder(baseUrl, row.folderId, row.albumName.orEmpty())
                MemoryFolderQueueEntity.OP_REMOVE ->
                    backupRepository.removeMemoryAlbumFromFolder(baseUrl, row.folderId, row.albumName.orEmpty())
                MemoryFolderQueueEntity.OP_RENAME ->
                    backupRepository.renameMemoryFolder(baseUrl, row.folderId, row.title.orEmpty())
                MemoryFolderQueueEntity.OP_DELETE_FOLDER -> backupRepository.deleteMemoryFolder(baseUrl, row.folderId)
                else -> backupRepository.setMemoryFolderParent(baseUrl, row.folderId, row.parentId)
            }
            val error = result.exceptionOrNull()
            if (error is DeviceDroppedException) {
                clearAllForDeviceDropped()
                return@withLock true
            }
            if (error != null) return@withLock false
            withContext(Dispatchers.IO) { memoryFolderQueueDao.deleteById(row.id) }
        }
        false
    }

    /** True while the desktop can be reached; otherwise favorites change through the queue. */
    internal fun isOnline(): Boolean = _discoveredDesktop.value != null

    fun addFavorite(folder: String, filename: String) {
        viewModelScope.launch {
            val url = _discoveredDesktop.value?.url()
            if (url != null) addFavoriteWithBackup(url, folder, filename) else addFavoriteOffline(folder, filename)
        }
    }

    fun removeFavorite(folder: String, filename: String) {
        viewModelScope.launch { removeFavoriteBody(_discoveredDesktop.value?.url(), folder, filename) }
    }

    /** Hearts go on camera-roll items ("default") and on items of the desktop's folders. */
    fun isFavoriteHeartEnabled(folder: String, filename: String): Boolean =
        folder == "default" || _serverFolders.value.any { it.name == folder }

    /** Sends the favorite changes queued while offline, oldest first, up to the first failure. */
    private suspend fun syncPendingFavoriteOps(url: String) {
        for (row in pendingFavoriteOps()) {
            val result = if (row.op == FavoriteSyncQueueEntity.OP_ADD) {
                backupRepository.addFavorite(url, row.folder, row.filename)
            } else {
                backupRepository.removeFavorite(url, row.folder, row.filename)
            }
            val error = result.exceptionOrNull()
            if (error is DeviceDroppedException) return clearAllForDeviceDropped()
            if (error != null) return
            deletePendingFavoriteOp(row)
        }
    }

    /**
     * Reads the desktop's favorites (GET /favorites, page by page) into the Room table the
     * Favorites page shows, once the changes queued while offline are sent. Without a desktop, or
     * while changes still wait, the table stays as it is.
     */
    internal suspend fun loadFavorites() {
        val url = _discoveredDesktop.value?.url() ?: return
        _favoritesLoading.value = true
        try {
            syncPendingFavoriteOps(url)
            if (pendingFavoriteOps().isNotEmpty()) return
            val all = mutableListOf<BackupRepository.FavoriteItem>()
            while (true) {
                val page = backupRepository.fetchFavorites(url, PAGE_SIZE, all.size).getOrNull() ?: return
                all += page
                if (page.size < PAGE_SIZE) break
            }
            favoriteDao.deleteAll()
            favoriteDao.insertAll(all.map { Favorite(it.folder, it.filename, it.addedAt) })
        } finally {
            _favoritesLoading.value = false
        }
    }

    // ── Viewer; video; share; delete; info ──

    /** Full-resolution originals fetched this session, by desktop filename. */
    internal val _fullresCache = MutableStateFlow<Map<String, ByteArray>>(emptyMap())

    fun getCachedFullres(filename: String): ByteArray? = _fullresCache.value[filename]

    /** The full-resolution fetch from Drive under way or last done, by filename. */
    internal val _fullresFetchState = MutableStateFlow<Pair<String, FullresFetchState>?>(null)
    val fullresFetchState: StateFlow<Pair<String, FullresFetchState>?> = _fullresFetchState.asStateFlow()

    private fun shareCacheFile(name: String): File =
        File(File(context.cacheDir, "share_cache").apply { mkdirs() }, name)

    /** Writes the cached original of [filename] into the share cache. */
    suspend fun prepareShareFromCachedFullres(filename: String): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = getCachedFullres(filename) ?: error("No cached original of $filename")
            shareCacheFile(filename).apply { writeBytes(bytes) }
        }
    }

    /** Downloads the desktop's original of [remote] into the share cache. */
    suspend fun prepareShareForRemote(remote: GalleryItem.Remote): Result<File> =
        backupRepository.fetchFileToTemp(remote.getFullImageUrl(), remote.filename)

    /**
     * The original of [item] as a file to share: a phone item is copied from MediaStore, a desktop
     * item comes from the cached original or is downloaded.
     */
    suspend fun prepareShareFromCachedOrDownload(item: GalleryItem): Result<File> = when (item) {
        is GalleryItem.Remote ->
            if (getCachedFullres(item.filename) != null) prepareShareFromCachedFullres(item.filename)
            else prepareShareForRemote(item)
        is GalleryItem.Local -> withContext(Dispatchers.IO) {
            runCatching {
                val file = shareCacheFile(item.filename)
                contentResolver.openInputStream(item.contentUri)?.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                } ?: error("Cannot read ${item.contentUri}")
                file
            }
        }
    }

    /** The offline-cache copies of [items], with their MIME types; items not cached are left out. */
    suspend fun prepareShareFilesFromCache(items: List<GalleryItem>): Result<List<Pair<File, String>>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val files = items.filterIsInstance<GalleryItem.Remote>().mapNotNull { item ->
                    val folder = item.folder?.takeIf { it != "default" } ?: OfflineCacheRepository.CAMERA_ROLL_FOLDER
                    val variants = if (item.isVideo) {
                        listOf(OfflineCacheRepository.VAR_VIDEO_PROXY, OfflineCacheRepository.VAR_VIDEO_TINYPROXY)
                    } else {
                        listOf(OfflineCacheRepository.VAR_THUMB_VIEWER)
                    }
                    variants.firstNotNullOfOrNull { offlineCacheRepository.get(folder, item.filename, it) }
                        ?.let { File(it.localPath) }
                        ?.takeIf { it.isFile }
                        ?.let { it to if (item.isVideo) "video/mp4" else "image/jpeg" }
                }
                if (files.isEmpty()) error("None of these items is in the offline cache")
                files
            }
        }

    /**
     * Deletes a desktop item that is no longer on the phone (DELETE /delete_orphan). On success its
     * backed-up record goes too, so the grids drop it. No desktop (null or blank) is a failure.
     */
    suspend fun deleteOrphanFromServer(item: GalleryItem.Remote, desktopUrl: String?): Result<Unit> {
        val url = desktopUrl?.takeIf { it.isNotBlank() }
            ?: return Result.failure(IllegalStateException("No desktop connected"))
        AppDebugLogCollector.logDeleteOrphanStarted(url, item.filename)
        val result = backupRepository.deleteOrphanFromServer(url, item.filename)
        result.onFailure { AppDebugLogCollector.logDeleteOrphanFailed(url, it.message ?: it.toString()) }
        if (result.isSuccess) {
            AppDebugLogCollector.logDeleteOrphanSuccess(url, item.filename)
            (_backedUpItems.value + _serverFetchedPages.value).filter { it.filename == item.filename }
                .map { it.serverId }.distinct().forEach { deleteBackedUpItem(it) }
            // Nor does it stay among the favorites or the search results that showed it (a camera-roll item).
            favoriteDao.delete("default", item.filename)
            _searchResults.value = _searchResults.value.filterNot {
                it is GalleryItem.Remote && it.filename == item.filename && (it.folder ?: "default") == "default"
            }
        }
        return result
    }

    // ── Search; faces ──

    /** How the search results were narrowed: not at all, or to the scope's videos. */
    enum class SearchFilterMode { None, Videos }

    internal val _searchResults = MutableStateFlow<List<GalleryItem>>(emptyList())
    val searchResults: StateFlow<List<GalleryItem>> = _searchResults.asStateFlow()
    internal val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    /** True once results (of a query, a face or a filter) replace the search landing. */
    internal val _searchActive = MutableStateFlow(false)
    val searchActive: StateFlow<Boolean> = _searchActive.asStateFlow()
    internal val _searchLoading = MutableStateFlow(false)
    val searchLoading: StateFlow<Boolean> = _searchLoading.asStateFlow()
    internal val _searchError = MutableStateFlow<String?>(null)
    val searchError: StateFlow<String?> = _searchError.asStateFlow()
    /** True for the Search tab (every folder and the global people), false for a search opened from an album. */
    internal val _searchGlobal = MutableStateFlow(true)
    val searchGlobal: StateFlow<Boolean> = _searchGlobal.asStateFlow()
    /** The folder an album search runs in ("default" is the Camera Roll); null for the Search tab. */
    internal val _searchFolder = MutableStateFlow<String?>(null)
    internal val _searchFilterMode = MutableStateFlow(SearchFilterMode.None)
    /** Album names the albums are narrowed to by a face, or null for no filter. */
    internal val _faceAlbumFilter = MutableStateFlow<Set<String>?>(null)
    /** Global people the search filters by; the face strip replaces the text bar while it is not empty. */
    internal val _globalFaceFilterIds = MutableStateFlow<List<Long>>(emptyList())
    val globalFaceFilterIds: StateFlow<List<Long>> = _globalFaceFilterIds.asStateFlow()
    internal val _globalFaceOnlyThem = MutableStateFlow(false)
    val globalFaceOnlyThem: StateFlow<Boolean> = _globalFaceOnlyThem.asStateFlow()

    /** The face clusters of the searched album's folder. */
    internal val _faceClusters = MutableStateFlow<List<FaceCluster>>(emptyList())
    val faceClusters: StateFlow<List<FaceCluster>> = _faceClusters.asStateFlow()
    internal val _faceClustersLoading = MutableStateFlow(false)
    val faceClustersLoading: StateFlow<Boolean> = _faceClustersLoading.asStateFlow()
    /** The people across all folders, page by page. */
    internal val _globalFaceClusters = MutableStateFlow<List<FaceCluster>>(emptyList())
    val globalFaceClusters: StateFlow<List<FaceCluster>> = _globalFaceClusters.asStateFlow()
    internal val _globalFaceClustersHasMore = MutableStateFlow(false)
    val globalFaceClustersHasMore: StateFlow<Boolean> = _globalFaceClustersHasMore.asStateFlow()
    internal val _globalFaceClustersLoading = MutableStateFlow(false)
    val globalFaceClustersLoading: StateFlow<Boolean> = _globalFaceClustersLoading.asStateFlow()
    internal val _globalFaceClustersLoadingMore = MutableStateFlow(false)
    val globalFaceClustersLoadingMore: StateFlow<Boolean> = _globalFaceClustersLoadingMore.asStateFlow()
    /** How alike the two selected people are (0..1), or null when unknown. */
    internal val _selectedGlobalFaceSimilarity = MutableStateFlow<Double?>(null)
    val selectedGlobalFaceSimilarity: StateFlow<Double?> = _selectedGlobalFaceSimilarity.asStateFlow()
    internal val _selectedGlobalFaceSimilarityLoading = MutableStateFlow(false)
    val selectedGlobalFaceSimilarityLoading: StateFlow<Boolean> = _selectedGlobalFaceSimilarityLoading.asStateFlow()
    /** The selected pair; a similarity answer for any other pair is dropped. */
    internal var selectedGlobalFaceSimilarityPair: Pair<Long, Long>? = null
    /** People merged by hand on this desktop. */
    internal val _manualGlobalMerges = MutableStateFlow<List<ManualGlobalMerge>>(emptyList())
    val manualGlobalMerges: StateFlow<List<ManualGlobalMerge>> = _manualGlobalMerges.asStateFlow()
    internal val _manualGlobalMergesLoading = MutableStateFlow(false)
    val manualGlobalMergesLoading: StateFlow<Boolean> = _manualGlobalMergesLoading.asStateFlow()

    /**
     * Opens the search landing: [folder] null is the Search tab (every folder, the global people),
     * else the search of that album's folder and its faces. Earlier results and filters are dropped.
     */
    fun openSearch(folder: String?) {
        _searchGlobal.value = folder == null
        _searchFolder.value = folder
        _searchQuery.value = ""
        _searchActive.value = false
        _searchResults.value = emptyList()
        _searchError.value = null
        _searchFilterMode.value = SearchFilterMode.None
        _globalFaceFilterIds.value = emptyList()
        _globalFaceOnlyThem.value = false
        viewModelScope.launch {
            if (folder != null) refreshFaceClustersPull(folder)
            else _discoveredDesktop.value?.url()?.let { loadGlobalFaceClusters(it) }
        }
    }

    fun onSearchQueryChange(query: String) {
        _searchQuery.value = query
    }

    /** Searches the desktop for [query] in the open scope; a blank query goes back to the landing. */
    fun runSearch(query: String) {
        if (query.isBlank()) {
            _searchActive.value = false
            _searchResults.value = emptyList()
            _searchError.value = null
            return
        }
        val url = _discoveredDesktop.value?.url()
        if (url == null) {
            _searchError.value = "Not connected to the desktop"
            return
        }
        val folder = _searchFolder.value ?: "default"
        viewModelScope.launch {
            _searchLoading.value = true
            _searchError.value = null
            backupRepository.searchBackedUp(url, query.trim(), folder, global = _searchGlobal.value).fold(
                onSuccess = { items ->
                    _searchFilterMode.value = SearchFilterMode.None
                    _searchResults.value = mapSearchResultsToGallery(items, url, folder)
                    _searchError.value = if (items.isEmpty()) "No matches found" else null
                    _searchActive.value = true
                },
                onFailure = { e ->
                    // A 503 means the desktop has no search; its message says so.
                    _searchResults.value = emptyList()
                    _searchError.value = if (e is SearchUnavailableException) e.message else "Search failed"
                },
            )
            _searchLoading.value = false
        }
    }

    /** Desktop items found by a search or a face, as gallery items of [folder] unless they name their own. */
    internal fun mapSearchResultsToGallery(
        items: List<BackedUpPageItem>,
        desktopUrl: String,
        folder: String,
    ): List<GalleryItem> {
        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
        return items.map { item ->
            GalleryItem.Remote(
                id = if (item.id != 0L) item.id else item.mediaId,
                filename = item.filename,
                desktopUrl = desktopUrl,
                dateForSorting = if (item.originalDateAdded != 0L) item.originalDateAdded else item.receivedAtUnix,
                durationMs = item.durationMs,
                folder = item.folder ?: folder,
                deviceId = deviceId,
            )
        }
    }

    /**
     * The landing's "Videos": the videos of the search's scope as the phone holds it (the camera
     * roll, the album's loaded items; every loaded album for the Search tab), without asking the desktop.
     */
    fun filterSearchVideos() {
        val folder = _searchFolder.value
        val source = when {
            _searchGlobal.value -> _galleryItems.value + _folderGalleryItems.value.values.flatten()
            folder == null || folder == "default" -> _galleryItems.value
            else -> _folderGalleryItems.value[folder].orEmpty()
        }
        val videos = source.filter { it.isVideo }
        _searchFilterMode.value = SearchFilterMode.Videos
        _searchQuery.value = ""
        _searchResults.value = videos
        _searchError.value = if (videos.isEmpty()) "No matches found" else null
        _searchActive.value = true
    }

    /** A face of the searched album tapped: its media in that folder become the results. */
    fun showLocalFaceMedia(folder: String, clusterId: Long, onComplete: (Boolean) -> Unit) {
        val url = _discoveredDesktop.value?.url() ?: return
        viewModelScope.launch { showLocalFaceMedia(url, folder, clusterId, onComplete) }
    }

    /** A person tapped in the Search tab: the face filter starts with them and their media show. */
    fun showGlobalFaceMedia(globalPersonId: Long) {
        val url = _discoveredDesktop.value?.url() ?: return
        _globalFaceFilterIds.value = listOf(globalPersonId)
        _globalFaceOnlyThem.value = false
        viewModelScope.launch {
            _searchLoading.value = true
            backupRepository.fetchGlobalFaceMedia(url, globalPersonId).fold(
                onSuccess = { refs -> showGlobalFaceMediaRefs(url, refs) },
                onFailure = {
                    _searchResults.value = emptyList()
                    _searchError.value = "Global face media failed"
                },
            )
            _searchLoading.value = false
        }
    }

    /** Media of global people (each ref names its album) become the search results. */
    internal fun showGlobalFaceMediaRefs(desktopUrl: String, refs: List<FaceMediaRef>) {
        val items = refs.map {
            BackedUpPageItem(it.id, it.mediaId, it.filename, it.originalName, it.receivedAtUnix, it.originalDateAdded, it.durationMs, it.albumId)
        }
        _searchGlobal.value = true
        _searchActive.value = true
        _searchQuery.value = ""
        _searchFilterMode.value = SearchFilterMode.None
        _searchResults.value = mapSearchResultsToGallery(items, desktopUrl, "default")
        _searchError.value = if (refs.isEmpty()) "No matches found" else null
    }

    fun addGlobalFaceFilter(globalPersonId: Long) {
        if (globalPersonId in _globalFaceFilterIds.value) return
        _globalFaceFilterIds.value = _globalFaceFilterIds.value + globalPersonId
        reloadGlobalFaceFilter()
    }

    fun removeGlobalFaceFilter(globalPersonId: Long) {
        _globalFaceFilterIds.value = _globalFaceFilterIds.value - globalPersonId
        reloadGlobalFaceFilter()
    }

    fun setGlobalFaceOnlyThem(onlyThem: Boolean) {
        _globalFaceOnlyThem.value = onlyThem
        reloadGlobalFaceFilter()
    }

    /** Shows the media of the people in the face filter ("only them": no one else in the picture). */
    private fun reloadGlobalFaceFilter() {
        val url = _discoveredDesktop.value?.url() ?: return
        val ids = _globalFaceFilterIds.value
        viewModelScope.launch { loadGlobalFaceFilterResults(url, ids) { } }
    }

    fun clearFaceAlbumFilter() {
        _faceAlbumFilter.value = null
    }

    /** Pull-to-refresh of the searched album's faces. */
    fun refreshFaceClusters(folder: String) {
        viewModelScope.launch { refreshFaceClustersPull(folder) }
    }

    /** The next page of global people, once the grid's end is reached. */
    fun loadMoreGlobalFaces() {
        val url = _discoveredDesktop.value?.url() ?: return
        viewModelScope.launch { loadMoreGlobalFaceClusters(url) }
    }

    /** Names a global person: the name shows at once and stays if the desktop takes it. */
    fun onSetFaceName(globalPersonId: Long, name: String) {
        val url = _discoveredDesktop.value?.url() ?: return
        val previous = _globalFaceClusters.value
        _globalFaceClusters.value = previous.map { if (it.clusterId == globalPersonId) it.copy(displayName = name.trim()) else it }
        viewModelScope.launch { applyGlobalFaceName(url, globalPersonId, name, { }, previous) }
    }

    fun onMergeFaces(globalPersonIdA: Long, globalPersonIdB: Long) {
        val url = _discoveredDesktop.value?.url() ?: return
        viewModelScope.launch { mergeGlobalFaces(url, globalPersonIdA, globalPersonIdB) { } }
    }

    /** Two selected people ask for their similarity; any other selection clears it. */
    fun onSelectedPairChanged(globalPersonIdA: Long?, globalPersonIdB: Long?) {
        val pair = if (globalPersonIdA != null && globalPersonIdB != null) globalPersonIdA to globalPersonIdB else null
        selectedGlobalFaceSimilarityPair = pair
        if (pair == null) {
            _selectedGlobalFaceSimilarity.value = null
            _selectedGlobalFaceSimilarityLoading.value = false
            return
        }
        val url = _discoveredDesktop.value?.url() ?: return
        viewModelScope.launch { loadSelectedGlobalFaceSimilarity(url, pair) }
    }

    fun loadGlobalFaceMerges() {
        val url = _discoveredDesktop.value?.url() ?: return
        viewModelScope.launch { loadManualGlobalMerges(url) }
    }

    /** Undoes a manual merge: the two people show apart again. */
    fun removeManualGlobalMerge(merge: ManualGlobalMerge) {
        val url = _discoveredDesktop.value?.url() ?: return
        viewModelScope.launch {
            GalleryViewModelRemoveManualGlobalMerge(this@GalleryViewModel, url, merge.globalPersonIdA, merge.globalPersonIdB) { }
                .execute()
        }
    }

    // ── Offline cache ──

    val offlineCacheEnabled: StateFlow<Boolean> get() = offlineCacheRepository.enabledFlow
    internal val _offlineCachePrefetchActiveBanner = MutableStateFlow<String?>(null)
    val offlineCachePrefetchActiveBanner: StateFlow<String?> = _offlineCachePrefetchActiveBanner.asStateFlow()
    internal val _offlineCachePrefetchCompleteBanner = MutableStateFlow<String?>(null)
    val offlineCachePrefetchCompleteBanner: StateFlow<String?> = _offlineCachePrefetchCompleteBanner.asStateFlow()
    internal val _offlineCacheCameraRollOrphanCoverage = MutableStateFlow(OfflineCacheCameraRollOrphanCoverage())
    val offlineCacheCameraRollOrphanCoverage: StateFlow<OfflineCacheCameraRollOrphanCoverage> =
        _offlineCacheCameraRollOrphanCoverage.asStateFlow()
    internal val _offlineCacheThumbCountsByFolder = MutableStateFlow<Map<String, Int>>(emptyMap())
    val offlineCacheThumbCountsByFolder: StateFlow<Map<String, Int>> = _offlineCacheThumbCountsByFolder.asStateFlow()
    internal val _offlineCachePlayableVideoCountsByFolder = MutableStateFlow<Map<String, Int>>(emptyMap())
    val offlineCachePlayableVideoCountsByFolder: StateFlow<Map<String, Int>> =
        _offlineCachePlayableVideoCountsByFolder.asStateFlow()

    /** Progress of the running prefetch, or null when none runs. */
    internal val _offlineCachePrefetchProgress = MutableStateFlow<OfflineCachePrefetchProgress?>(null)
    val offlineCachePrefetchProgress: StateFlow<OfflineCachePrefetchProgress?> = _offlineCachePrefetchProgress.asStateFlow()
    /** The prefetch under way (see [startOfflineCachePrefetch]). */
    @Volatile internal var offlineCachePrefetchJob: Job? = null
    /** The prefetch put aside while the app is in the background, as (cache folder, label). */
    internal var offlineCachePrefetchPaused: Pair<String, String>? = null
    /** The drain of the queue filled by backups (see [startOfflineCacheBackupQueueDrain]). */
    @Volatile internal var offlineCacheBackupQueueJob: Job? = null
    /** True while items wait in the backup queue, as far as this process knows. */
    private val _offlineCacheQueueNonEmpty = MutableStateFlow(false)
    /** True while the viewer shows a desktop video: the prefetch waits so the video gets the link. */
    @Volatile private var offlineCachePrefetchYieldForViewer = false

    /**
     * Queues the thumbnail (and, for a video, a playable copy) of an item just backed up, so the
     * offline cache keeps it once the phone's copy is freed.
     */
    internal fun enqueueOfflineCacheAfterBackup(filename: String, isVideo: Boolean) {
        viewModelScope.launch {
            offlineCacheRepository.enqueueAfterBackup(OfflineCacheRepository.CAMERA_ROLL_FOLDER, filename, isVideo)
            _offlineCacheQueueNonEmpty.value = withContext(Dispatchers.IO) { offlineCacheRepository.queueSize() > 0 }
        }
    }

    /** Drains the backup queue into the cache unless a drain runs already. */
    internal fun startOfflineCacheBackupQueueDrain() {
        if (offlineCacheBackupQueueJob?.isActive == true) return
        offlineCacheBackupQueueJob = viewModelScope.launch(Dispatchers.IO) {
            drainOfflineCacheBackupQueue(this)
            // The drain stops at an empty queue or when a condition fails; the next backup restarts it.
            _offlineCacheQueueNonEmpty.value = offlineCacheRepository.queueSize() > 0
        }
    }

    /** The cache downloads only over the desktop's LAN link, never through the relay. */
    fun isOnLanForOfflineCache(): Boolean = _discoveredDesktop.value?.linkKind == DesktopLinkKind.UdpLan

    /** Stops the background service once neither a prefetch nor the queue drain runs. */
    internal fun maybeStopOfflineCacheForegroundService() {
        if (offlineCachePrefetchJob?.isActive == true || offlineCacheBackupQueueJob?.isActive == true) return
        OfflineCacheForegroundService.stop(context)
    }

    /** A queue row as the desktop item it names; "" is the Camera Roll (the desktop's default folder). */
    internal fun buildRemoteForQueueEntry(entry: OfflineCacheQueueEntity, url: String): GalleryItem.Remote =
        GalleryItem.Remote(
            id = 0L,
            filename = entry.filename,
            desktopUrl = url,
            dateForSorting = entry.enqueuedAtMs,
            folder = entry.folder.ifEmpty { null },
            deviceId = DeviceIdManager.getOrCreateDeviceId(context),
        )

    /** Caches [cacheFolder] ("" = Camera Roll) for offline use; a prefetch already running gives way. */
    fun startOfflineCachePrefetch(cacheFolder: String, label: String) {
        offlineCachePrefetchPaused = null
        viewModelScope.launch {
            offlineCachePrefetchJob?.cancelAndJoin()
            offlineCachePrefetchJob = coroutineContext.job
            prefetchOfflineCache(cacheFolder, label)
        }
    }

    /**
     * Downloads the viewer thumbnail of every item of [cacheFolder], then the playable copy of
     * every video (per the video cache mode). Camera Roll means the desktop's items that are no
     * longer on the phone. Stops when the cache declines for its size cap.
     */
    internal suspend fun runOfflineCachePrefetchWork(cacheFolder: String, label: String) {
        _offlineCachePrefetchProgress.value =
            OfflineCachePrefetchProgress(cacheFolder, label, 0, 0, OfflineCachePrefetchPhase.Thumbnails)
        try {
            val desktopUrl = _discoveredDesktop.value?.url() ?: return
            val items = if (cacheFolder == OfflineCacheRepository.CAMERA_ROLL_FOLDER) {
                _galleryItems.value.filterIsInstance<GalleryItem.Remote>()
            } else {
                preloadFolderMediaCacheFromServer(cacheFolder, desktopUrl)
                val rows = mutableListOf<FolderMediaItem>()
                do {
                    val page = folderMediaRepository.getPage(cacheFolder, PAGE_SIZE, rows.size)
                    rows += page
                } while (page.size == PAGE_SIZE)
                rows.map { it.toGalleryItem() }
            }
            val startTick = offlineCacheRepository.capReachedTick.value
            val videoMode = offlineCacheRepository.videoCacheMode()
            val videos = items.filter { it.isVideo }
            val steps = listOf(OfflineCachePrefetchPhase.Thumbnails to items) +
                if (videoMode == OfflineCacheRepository.VIDEO_MODE_NEVER) emptyList()
                else listOf(OfflineCachePrefetchPhase.Videos to videos)
            for ((phase, list) in steps) {
                list.forEachIndexed { i, item ->
                    while (offlineCachePrefetchYieldForViewer) delay(500L)
                    _offlineCachePrefetchProgress.value = OfflineCachePrefetchProgress(cacheFolder, label, i, list.size, phase)
                    _offlineCachePrefetchActiveBanner.value = if (phase == OfflineCachePrefetchPhase.Thumbnails) {
                        "Caching $label for offline use: ${i + 1} of ${list.size}"
                    } else {
                        "Caching $label videos for offline use: ${i + 1} of ${list.size}"
                    }
                    if (phase == OfflineCachePrefetchPhase.Thumbnails) {
                        val mediaType = if (item.isVideo) OfflineCacheRepository.MEDIA_VIDEO else OfflineCacheRepository.MEDIA_PHOTO
                        offlineCacheRepository.fetchAndStore(
                            item.thumbnailUrl, cacheFolder, item.filename, mediaType, OfflineCacheRepository.VAR_THUMB_VIEWER,
                        )
                    } else {
                        val (url, variant) = if (videoMode == OfflineCacheRepository.VIDEO_MODE_480P) {
                            item.videoProxyUrl to OfflineCacheRepository.VAR_VIDEO_PROXY
                        } else {
                            item.videoTinyProxyUrl to OfflineCacheRepository.VAR_VIDEO_TINYPROXY
                        }
                        offlineCacheRepository.fetchAndStore(url, cacheFolder, item.filename, OfflineCacheRepository.MEDIA_VIDEO, variant)
                    }
                    // The cap observer cancels this work and tells the user; nothing more is tried.
                    if (offlineCacheRepository.capReachedTick.value != startTick) return
                }
            }
            _offlineCachePrefetchCompleteBanner.value = "$label is available offline"
        } finally {
            _offlineCachePrefetchProgress.value = null
            _offlineCachePrefetchActiveBanner.value = null
        }
    }

    /** Stops the prefetch; with [clearPaused] a prefetch put aside for the background is dropped too. */
    fun cancelOfflineCachePrefetch(clearPaused: Boolean) {
        offlineCachePrefetchJob?.cancel()
        offlineCachePrefetchJob = null
        _offlineCachePrefetchProgress.value = null
        _offlineCachePrefetchActiveBanner.value = null
        if (clearPaused) offlineCachePrefetchPaused = null
        maybeStopOfflineCacheForegroundService()
    }

    /** Going to the background without background caching: the running prefetch is put aside. */
    fun pauseOfflineCachePrefetchForBackground() {
        val running = _offlineCachePrefetchProgress.value ?: return
        if (offlineCachePrefetchJob?.isActive != true) return
        cancelOfflineCachePrefetch(clearPaused = false)
        offlineCachePrefetchPaused = running.cacheFolder to running.label
    }

    /** Back in the foreground: the prefetch put aside starts again (what is cached is skipped). */
    fun resumeOfflineCachePrefetchIfPaused() {
        val (cacheFolder, label) = offlineCachePrefetchPaused ?: return
        startOfflineCachePrefetch(cacheFolder, label)
    }

    fun clearOfflineCachePrefetchCompleteBanner() {
        _offlineCachePrefetchCompleteBanner.value = null
    }

    fun setOfflineCachePrefetchYieldForViewer(yield: Boolean) {
        offlineCachePrefetchYieldForViewer = yield
    }

    /**
     * [url] of [item] as the screens load it: the offline-cache copy as a file:// URL when one is
     * kept, else [url]. Thumbnails map to the viewer thumbnail and a video's URLs to its playable
     * copy; a photo's original maps to its viewer thumbnail only while no desktop is linked.
     */
    fun resolveRemoteDisplayUrl(item: GalleryItem.Remote, url: String): String {
        val folder = item.folder?.takeIf { it != "default" } ?: OfflineCacheRepository.CAMERA_ROLL_FOLDER
        val variants = when {
            url == item.thumbnailUrl || url == item.getAlbumGridThumbnailUrl() -> listOf(OfflineCacheRepository.VAR_THUMB_VIEWER)
            item.isVideo -> listOf(OfflineCacheRepository.VAR_VIDEO_PROXY, OfflineCacheRepository.VAR_VIDEO_TINYPROXY)
            url == item.fullImageUrl && _discoveredDesktop.value == null -> listOf(OfflineCacheRepository.VAR_THUMB_VIEWER)
            else -> emptyList()
        }
        val entry = variants.firstNotNullOfOrNull { offlineCacheRepository.get(folder, item.filename, it) } ?: return url
        return "file://${entry.localPath}"
    }

    /** The viewer's current item and its neighbours: their viewer thumbnails go into the cache. */
    fun preheatOfflineCache(item: GalleryItem.Remote) {
        if (!offlineCacheRepository.isEnabled || !isOnLanForOfflineCache()) return
        val folder = item.folder?.takeIf { it != "default" } ?: OfflineCacheRepository.CAMERA_ROLL_FOLDER
        val mediaType = if (item.isVideo) OfflineCacheRepository.MEDIA_VIDEO else OfflineCacheRepository.MEDIA_PHOTO
        viewModelScope.launch {
            offlineCacheRepository.fetchAndStore(
                item.thumbnailUrl, folder, item.filename, mediaType, OfflineCacheRepository.VAR_THUMB_VIEWER,
            )
        }
    }

    /** How many of the Camera Roll's desktop-only items have a cached thumbnail or playable copy. */
    internal suspend fun countCameraRollOrphanCacheCoverage(): OfflineCacheCameraRollOrphanCoverage =
        withContext(Dispatchers.IO) {
            val folder = OfflineCacheRepository.CAMERA_ROLL_FOLDER
            val orphans = _galleryItems.value.filterIsInstance<GalleryItem.Remote>()
            val thumbs = orphans.filter { offlineCacheRepository.isCached(folder, it.filename, OfflineCacheRepository.VAR_THUMB_VIEWER) }
            OfflineCacheCameraRollOrphanCoverage(
                photoThumbs = thumbs.count { !it.isVideo },
                videoThumbs = thumbs.count { it.isVideo },
                playableVideoCount = orphans.count {
                    it.isVideo && (offlineCacheRepository.isCached(folder, it.filename, OfflineCacheRepository.VAR_VIDEO_PROXY) ||
                        offlineCacheRepository.isCached(folder, it.filename, OfflineCacheRepository.VAR_VIDEO_TINYPROXY))
                },
            )
        }

    /** Camera Roll totals for the cache's settings rows, or null before the stats are counted. */
    internal fun serverOfflineCacheTotals(stats: CameraRollDualStats?): Pair<Int, Int>? = stats?.serverOfflineCacheTotals()
    internal fun offlineCacheItemTarget(stats: CameraRollDualStats?): Int = stats?.offlineCacheItemTarget() ?: 0
    internal fun offlineCacheVideoTarget(stats: CameraRollDualStats?): Int = stats?.offlineCacheVideoTarget() ?: 0

    /** The id of the memory folder that holds the desktop album [folderName], or null. */
    internal fun memoryAlbumLogicalPath(folderName: String, catalogAlbumById: Map<String, MemorySemanticFolder>): String? =
        catalogAlbumById.values.firstOrNull { folderName in it.albumIds }?.id

    /** The cache's settings screen: each setter, then its rows read again. */
    fun setOfflineCacheEnabled(enabled: Boolean) {
        offlineCacheRepository.isEnabled = enabled
        if (!enabled) cancelOfflineCachePrefetch(clearPaused = true)
    }

    fun setOfflineCacheAllowBackground(allow: Boolean) {
        offlineCacheRepository.isAllowBackground = allow
    }

    fun setOfflineCacheVideoMode(mode: String) = offlineCacheRepository.setVideoCacheMode(mode)

    fun setOfflineCacheMaxBytes(bytes: Long) = offlineCacheRepository.setMaxCacheBytes(bytes)

    suspend fun deleteOfflineCacheFolder(cacheFolder: String) {
        offlineCacheRepository.deleteFolder(cacheFolder)
        refreshOfflineCacheCameraRollOrphanCoverage()
    }

    suspend fun deleteAllOfflineCache() {
        cancelOfflineCachePrefetch(clearPaused = true)
        offlineCacheRepository.deleteAll()
        refreshOfflineCacheCameraRollOrphanCoverage()
    }

    init {
        viewModelScope.launch { OfflineCacheCapReachedObserver(this@GalleryViewModel)(this) }
        viewModelScope.launch {
            FolderThumbCountMapFlow(offlineCacheRepository.folderThumbCountsFlow())
                .collect { _offlineCacheThumbCountsByFolder.value = it }
        }
        viewModelScope.launch {
            FolderPlayableVideoCountMapFlow(offlineCacheRepository.folderPlayableVideoCountsFlow())
                .collect { _offlineCachePlayableVideoCountsByFolder.value = it }
        }
        // The Camera Roll's coverage is counted again when the cache or the camera roll changes.
        viewModelScope.launch {
            combine(
                offlineCacheRepository.folderThumbCountsFlow(), offlineCacheRepository.folderPlayableVideoCountsFlow(),
                _mediaItems, _backedUpItems, _serverFetchedPages, ::offlineCacheFlowsRefresh,
            ).collect { refreshOrphanCoverage(this@GalleryViewModel, it) }
        }
        // The backup queue drains while the cache is on and the desktop is on the LAN.
        viewModelScope.launch {
            _offlineCacheQueueNonEmpty.value = withContext(Dispatchers.IO) { offlineCacheRepository.queueSize() > 0 }
            combine(
                _discoveredDesktop, offlineCacheRepository.enabledFlow, _offlineCacheQueueNonEmpty,
                offlineCacheRepository.totalBytesFlow().map { it > 0L }, OfflineCacheBackupQueueCombiner(),
            ).collect { OfflineCacheBackupQueueToggle(this@GalleryViewModel)(it) }
        }
    }

    private suspend fun endCacheRepair(cacheRepair: Ref.ObjectRef<CacheRepairGate.Repair?>) {
        // A null element means no repair was started, so there is nothing to end.
        val repair = cacheRepair.element ?: return
        offlineCacheRepository.endRepairFile(repair)
    }

    // ── LAN connection; device dropped ──

    /** One health probe of the desktop, kept for the connection-quality figures. */
    data class ProbeSample(val ok: Boolean, val timedOut: Boolean, val rttMs: Long)

    internal val _hasConnectedOnce = MutableStateFlow(
        this.context.getSharedPreferences("backy_has_connected_once", Context.MODE_PRIVATE).getBoolean("connected", false)
    )
    val hasConnectedOnce: StateFlow<Boolean> = _hasConnectedOnce.asStateFlow()
    internal val _connectionUiPhase = MutableStateFlow(ConnectionUiPhase.SearchingLan)
    val connectionUiPhase: StateFlow<ConnectionUiPhase> = _connectionUiPhase.asStateFlow()
    internal val _probeHistory = MutableStateFlow<List<ProbeSample>>(emptyList())

    /** How a pull-to-refresh finds the desktop link (see classifyPullRefreshSession). */
    enum class PullRefreshSessionCheck { SoftOk, NeedFullReconnect, DeviceDropped }

    private val desktopDiscovery = DesktopDiscovery(this.context)
    /** The running mDNS discovery; [restartDiscovery] replaces it. */
    internal var discoveryJob: Job? = null
    /** Bumped by each restart, so probes of an older discovery round are ignored. */
    @Volatile internal var discoveryGeneration = 0
    /** elapsedRealtime of the last discovery restart. */
    @Volatile internal var discoveryRestartElapsedMs = 0L
    /** Wakes HealthCheckLoop before its 5 or 10 second wait is over. */
    internal val healthWake = Channel<Unit>(Channel.CONFLATED)
    /** Failed probes in a row of a desktop reached through the relay (it is dropped at 5). */
    internal val remoteHealthConsecutiveFailures = AtomicInteger(0)
    /** elapsedRealtime of the newest successful health probe, 0 before the first. */
    internal val _newestPingSuccessTs = MutableStateFlow(0L)
    /** True when the desktop could not be reached (a failed probe or manual connect); a found desktop clears it. */
    internal val _desktopUnreachable = MutableStateFlow(false)
    internal var desktopUnreachable: Boolean
        get() = _desktopUnreachable.value
        set(value) {
            _desktopUnreachable.value = value
        }
    /** True while the relay is up but the desktop behind it does not answer. */
    internal val _waitingForDesktop = MutableStateFlow(false)
    internal val _hasInternet = MutableStateFlow(computeHasInternet())
    internal val _isOnCellular = MutableStateFlow(computeIsOnCellular())
    /** True while a pull-to-refresh (or a disk refresh) runs; the pull indicator shows it. */
    internal val _isRefreshingDisk = MutableStateFlow(false)
    val isRefreshingDisk: StateFlow<Boolean> = _isRefreshingDisk.asStateFlow()
    /** elapsedRealtime until which a pull-to-refresh keeps showing, 0 when none runs. */
    internal val _pullRefreshGaugeHoldUntilMs = MutableStateFlow(0L)
    /** True once a desktop answered with a trusted 410: it no longer knows this phone's id. */
    internal val _deviceWasDropped = MutableStateFlow(DeviceIdManager.isDropped(this.context))
    val deviceWasDropped: StateFlow<Boolean> = _deviceWasDropped.asStateFlow()
    /** A restored device id whose repair on the desktop has not succeeded yet; retried on the next 410. */
    @Volatile internal var pendingRepairDeviceId: String? = null
    /** The developer pull-to-refresh diagnostics, newest line first. */
    internal val _devConnectionLog = MutableStateFlow<List<String>>(emptyList())

    fun setDesktopUnreachable(unreachable: Boolean) {
        desktopUnreachable = unreachable
    }

    fun setWaitingForDesktop(waiting: Boolean) {
        _waitingForDesktop.value = waiting
    }

    /** Starts mDNS discovery anew; each service found is probed by DesktopDiscoveryCollector. */
    fun restartDiscovery() {
        discoveryJob?.cancel()
        val generation = ++discoveryGeneration
        discoveryRestartElapsedMs = SystemClock.elapsedRealtime()
        discoveryJob = viewModelScope.launch {
            desktopDiscovery.discover()
                .catch(DesktopDiscoveryErrorHandler())
                .collect(DesktopDiscoveryCollector(this@GalleryViewModel, generation))
        }
    }

    /** [server] with what its GET /health told: the desktop's signaling id. */
    internal fun mergeDiscoveredWithHealth(server: DiscoveredServer, health: DesktopHealthResult): DiscoveredServer =
        server.copy(signalingDeviceId = health.signalingDeviceId ?: server.signalingDeviceId)

    /** Keeps the desktop's signaling id, which a 410 must carry to be trusted. */
    internal fun persistSignalingIdFromHealth(health: DesktopHealthResult) {
        health.signalingDeviceId?.let { DesktopSignalingIdStore.save(context, it) }
    }

    /** A discovered service did not answer its probe: with no desktop in use, the desktop shows unreachable. */
    internal fun applyDiscoveryHealthProbeFailed(server: DiscoveredServer) {
        Log.w("GalleryViewModel", "Discovered desktop ${server.name} at ${server.host}:${server.port} failed its health probe")
        if (_discoveredDesktop.value == null) setDesktopUnreachable(true)
    }

    /** Keeps the newest 12 probes for the connection-quality figures. */
    internal fun recordProbeResult(elapsedMs: Long, success: Boolean, timeout: Boolean) {
        _probeHistory.value = (_probeHistory.value + ProbeSample(success, timeout, elapsedMs)).takeLast(12)
        if (success) _newestPingSuccessTs.value = SystemClock.elapsedRealtime()
    }

    internal fun isTimeoutLike(e: Throwable): Boolean =
        e is InterruptedIOException || e.cause?.let { isTimeoutLike(it) } == true

    internal fun computeHasInternet(): Boolean =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    internal fun computeIsOnCellular(): Boolean =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

    /** Remembers that a desktop was linked (the app then opens without onboarding). */
    internal fun saveHasConnectedOnce() {
        context.getSharedPreferences("backy_has_connected_once", Context.MODE_PRIVATE)
            .edit().putBoolean("connected", true).apply()
        _hasConnectedOnce.value = true
    }

    /**
     * Desktop requests stop going through the relay: the tunnel session leaves BackyHttp and its
     * WebRTC peer is closed. Signaling stays up.
     */
    internal fun detachRemoteTunnel() {
        if (BackyHttp.relaySession === signalingSession) {
            BackyHttp.relaySession = null
            signalingSession.shutdownPeerOnly()
        }
    }

    /**
     * The desktop at the typed IP (port 8765) when its GET /health answers ok, with the health
     * merged in; null when it does not (with no desktop in use, the desktop shows unreachable).
     */
    internal suspend fun resolveManualDesktop(input: String): DiscoveredServer? {
        val server = DiscoveredServer.manual(input)
        BackyLanDns.prepareUdpLanProbe(server)
        val result = backupRepository.checkDesktopHealth(
            server.url(),
            backupProgress.value.second.takeIf { it > 0 },
            server.linkKind,
        )
        if (result.exceptionOrNull() is DeviceDroppedException) tryRepairOrDrop(server.url())
        val health = result.getOrNull()
        if (health?.ok != true) {
            AppDebugLogCollector.logHealthCheckFailed(server.url())
            // backy.lan goes back to the desktop in use, which stays in use.
            BackyLanDns.syncFromDiscovered(_discoveredDesktop.value)
            if (_discoveredDesktop.value == null) setDesktopUnreachable(true)
            return null
        }
        AppDebugLogCollector.logManualConnectSuccess(server.url())
        persistSignalingIdFromHealth(health)
        saveHasConnectedOnce()
        detachRemoteTunnel()
        return mergeDiscoveredWithHealth(server, health)
    }

    /**
     * GET /health of [desktop] for pull-to-refresh: its answer, ok = false when the probe failed,
     * or null when the desktop has dropped this phone (a trusted 410).
     */
    internal suspend fun checkDesktopHealth(desktop: DiscoveredServer): DesktopHealthResult? =
        backupRepository.checkDesktopHealth(desktop.url(), backupProgress.value.second.takeIf { it > 0 }, desktop.linkKind)
            .getOrElse { e -> if (e is DeviceDroppedException) null else DesktopHealthResult(ok = false) }

    /**
     * A desktop answered with a trusted 410. A restored id still waiting for its repair is repaired
     * now (true); otherwise this phone is marked dropped, its desktop-side caches are cleared and
     * the snackbar offers to register anew or restore (false).
     */
    internal suspend fun tryRepairOrDrop(url: String): Boolean {
        val pending = pendingRepairDeviceId
        if (pending != null && backupRepository.callRepair(url, pending).isSuccess) {
            pendingRepairDeviceId = null
            return true
        }
        Log.w("GalleryViewModel", "Desktop $url dropped this device")
        clearAllForDeviceDropped()
        withContext(Dispatchers.Main.immediate) { showDeviceDroppedSnackbarIfNeeded(this@GalleryViewModel) }
        return false
    }

    /** Registers this install anew (wipe, new id, rediscover); the snackbar's button. */
    fun registerAsNewDevice() {
        viewModelScope.launch { registerAsNewDeviceBody() }
    }

    /** GET /status into [_diskSpace] (the disk gauge). */
    internal suspend fun refreshDiskSpaceInternal(url: String) {
        val status = backupRepository.fetchStatus(url, backupProgress.value.second.takeIf { it > 0 })
            .getOrElse { e ->
                Log.w("GalleryViewModel", "Disk status of $url failed: ${e.message}")
                return
            }
        AppDebugLogCollector.logDiskStatusFetched(url, status.diskTotal, status.diskUsed, status.diskFree)
        _diskSpace.value = DiskSpace(
            total = status.diskTotal,
            used = status.diskUsed,
            free = status.diskFree,
            backyFolderSize = status.backyFolderSize,
            photoCount = status.photoCount,
            videoCount = status.videoCount,
        )
    }

    /**
     * GET /folders into [_serverFolders]. True when the desktop has dropped this phone (a trusted
     * 410 that no repair answered), so the caller stops there.
     */
    internal suspend fun refreshServerFolders(url: String): Boolean {
        val result = backupRepository.fetchFolders(url, forceFresh = true)
        result.onSuccess { _serverFolders.value = it }
        val e = result.exceptionOrNull() ?: return false
        if (e is DeviceDroppedException) return !tryRepairOrDrop(url)
        Log.w("GalleryViewModel", "Folders of $url failed: ${e.message}")
        return false
    }

    /**
     * The desktop's list of this phone's backed-up camera-roll items (GET /sync) goes into Room,
     * so items backed up before (or by an earlier install with this id) show as backed up. True
     * when the desktop has dropped this phone (a trusted 410 that no repair answered).
     */
    internal suspend fun refreshBackedUpFromServer(url: String): Boolean {
        val result = backupRepository.fetchSyncList(url, backupProgress.value.second.takeIf { it > 0 })
        val items = result.getOrElse { e ->
            if (e is DeviceDroppedException) return !tryRepairOrDrop(url)
            Log.w("GalleryViewModel", "Sync list of $url failed: ${e.message}")
            return false
        }
        backedUpRepository.insertAll(
            items.map {
                BackedUpMedia(
                    serverId = it.id,
                    mediaId = it.mediaId,
                    desktopUrl = url,
                    filename = it.filename,
                    backedUpAt = it.receivedAt * 1000L,
                    originalDateAdded = it.originalDateAdded,
                    durationMs = it.durationMs,
                )
            }
        )
        _backedUpIds.value = backedUpRepository.getAll().map { it.mediaId }.toSet()
        return false
    }

    /**
     * A reconnect as on a fresh start: the desktop in use is let go, discovery starts anew, and
     * this waits up to 5 s (the grace the relay fallback gives LAN discovery) for a desktop.
     */
    internal suspend fun fullReconnectLikeRestart() {
        detachRemoteTunnel()
        _discoveredDesktop.value = null
        restartDiscovery()
        withTimeoutOrNull(5_000L) { FullReconnectFirstServerAction(this@GalleryViewModel)() }
    }

    /** The developer diagnostics of a pull-to-refresh (dev builds only; they take 3 to 10 s). */
    internal suspend fun runDevPullRefreshDiagnostics() {
        if (BuildConfig.IS_DEV) runDevPullRefreshDiagnosticsBody()
    }

    init {
        // The connection indicator follows the desktop in use, the search state and the network.
        viewModelScope.launch {
            combine(
                combine(_discoveredDesktop, _syncState, _waitingForDesktop, ::connectionUiPhaseServer),
                combine(_desktopUnreachable, _isOnCellular, _hasConnectedOnce) { unreachable, cellular, paired ->
                    connectionUiPhaseFlags(lanSearching = !unreachable, hasLan = !cellular, remotePaired = paired)
                },
                _newestPingSuccessTs,
            ) { serverState, flags, ts -> resolveConnectionUiPhaseArgs(serverState, flags, ts) }
                .collect { _connectionUiPhase.value = it }
        }
        viewModelScope.launch { _discoveredDesktop.collect { handleDiscoveredServer(it) } }
        viewModelScope.launch { observeDiscoveredDesktop(this@GalleryViewModel) }
        viewModelScope.launch { HealthCheckLoop(this@GalleryViewModel)(this) }
        restartDiscovery()
    }

    // ── Relay and background ──

    internal val _relayLinkSpeed = MutableStateFlow(RelayLinkSpeed(0L, 0L))
    val relayLinkSpeed: StateFlow<RelayLinkSpeed> = _relayLinkSpeed.asStateFlow()
    internal val _webrtcQualitySnapshot = MutableStateFlow(WebRtcQualitySnapshot(null, null, null, null))

    val connectionQualityInfo: StateFlow<ConnectionQualityInfo> =
        combine(_connectionUiPhase, _probeHistory, _relayLinkSpeed, _webrtcQualitySnapshot) { phase, probes, speed, webrtc ->
            buildConnectionQualityInfo(phase, probes, speed, webrtc)
        }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            buildConnectionQualityInfo(_connectionUiPhase.value, emptyList(), _relayLinkSpeed.value, _webrtcQualitySnapshot.value),
        )

    /** The resume footer (ForegroundResumeFooter) shown while the link comes back after a return from background. */
    internal val _foregroundResumeUi = MutableStateFlow(ForegroundResumeUiState())
    val foregroundResumeUi: StateFlow<ForegroundResumeUiState> = _foregroundResumeUi.asStateFlow()
    /** True while the relay does not list the desktop this phone was linked to (the offline snackbar). */
    internal val _desktopOfflineNotice = MutableStateFlow(false)
    val desktopOfflineNotice: StateFlow<Boolean> = _desktopOfflineNotice.asStateFlow()
    /** Relay status for the connection indicator, kept by RelayStatusPoller. */
    internal val _signalingConnectedForUi = MutableStateFlow(false)
    internal val _relayServerReachable = MutableStateFlow(false)
    internal val _relayMobileListedOnRender = MutableStateFlow<Boolean?>(null)
    @Volatile internal var lastRelayReachableAtMs = 0L
    /** Wakes the remote fallback loop before its 2 s wait is over (a switch to cellular). */
    internal val remoteFallbackKick = Channel<Unit>(Channel.CONFLATED)
    /** The remote fallback loop; cut by the idle cutoff and "limit background usage". */
    internal var remoteFallbackJob: Job? = null
    /** The idle cutoff timer started on onStop; onStart cancels it. */
    internal var backgroundIdleJob: Job? = null
    /** Set once the idle cutoff (or "limit background usage") cut the links; onStart then restarts them. */
    internal val idleCutoffFired = AtomicBoolean(false)
    /** Set by onStop, so onStart tells a return from background from a first start. */
    internal val resumeFromBackgroundPending = AtomicBoolean(false)
    /** The running foreground recovery; a newer one replaces it. */
    private var remoteRecoveryJob: Job? = null
    /** Watches the signaling server's device list while the desktop is reached through the relay. */
    private var signalingDevicesJob: Job? = null
    /** Bumped when the relay link comes up; the camera roll is then read again from MediaStore. */
    internal val _mediaStoreRefreshTrigger = MutableStateFlow(0)
    private val networkCallback = GalleryViewModelNetworkCallback(this, this.context)

    /**
     * The desktop may be looked for through the signaling server once this install has been linked
     * to a desktop (as BackyApplication's startup signaling).
     */
    internal fun shouldEnableRemoteBootstrap(): Boolean = _hasConnectedOnce.value

    /** Starts the remote fallback loop (on IO: its signaling calls block) unless it runs already. */
    fun startRemoteFallbackWhenNoLanDesktop() {
        if (remoteFallbackJob?.isActive == true) return
        remoteFallbackJob = viewModelScope.launch(Dispatchers.IO) { remoteFallbackWhenNoLanDesktopLoop(this@GalleryViewModel) }
    }

    /**
     * While the desktop in use is reached through the relay, checks every 5 s that the signaling
     * server still lists it; when it leaves, the desktop shows unreachable until it is back.
     */
    internal fun startObservingSignalingDevices() {
        if (signalingDevicesJob?.isActive == true) return
        signalingDevicesJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                val desktop = _discoveredDesktop.value
                if (desktop == null || desktop.linkKind == DesktopLinkKind.UdpLan) break
                when (signalingSession.isExpectedDesktopListedOnRender()) {
                    false -> withContext(Dispatchers.Main.immediate) { setDesktopUnreachable(true) }
                    true -> withContext(Dispatchers.Main.immediate) { setDesktopUnreachable(false) }
                    null -> Unit
                }
                delay(5_000L)
            }
        }
    }

    /** Takes the session's newest WebRTC stats into the connection-quality state, then runs [thenRun]. */
    internal fun applyStatsSnapshot(thenRun: () -> Unit) {
        _webrtcQualitySnapshot.value = signalingSession.latestWebRtcQualitySnapshot()
        thenRun()
    }

    /** Starts the remote recovery after a return to the foreground (see remoteRecoveryAfterForeground). */
    fun scheduleRemoteRecoveryAfterForeground(showResumeFooter: Boolean) {
        remoteRecoveryJob?.cancel()
        remoteRecoveryJob = viewModelScope.launch { remoteRecoveryAfterForeground(showResumeFooter) }
    }

    /**
     * The resume footer's sequence: first the search for the desktop (LAN discovery has 5 s, as in
     * the fallback loop); a desktop not on the LAN is then reached through the relay, anew, and
     * proved by an echo. Throws when the relay does not come up within 45 s or the echo fails.
     */
    internal suspend fun runForegroundResumeWithUiSequence() {
        coroutineScope {
            emitForegroundResumeUi("Searching for Backy…", 0.3f)
            withTimeoutOrNull(5_000L) { runSearchProgress(this) }
            if (_discoveredDesktop.value?.linkKind != DesktopLinkKind.UdpLan) {
                silentRemoteRecoveryAfterForeground()
                remoteFallbackKick.trySend(Unit)
                val relayProgress = Ref.FloatRef().apply { element = _foregroundResumeUi.value.progress }
                withTimeout(45_000L) {
                    val progress = launch { runRelayConnectProgress(this, relayProgress) }
                    waitForRelaySession(this)
                    progress.cancel()
                }
                emitForegroundResumeUi("Checking your desktop…", 0.85f)
                val echo = withContext(Dispatchers.IO) { relayEchoOk(signalingSession) }
                if (!echo) throw IOException("relay_echo failed after resume")
            }
            emitForegroundResumeUi("Connected", 1f)
            delay(600L)
            _foregroundResumeUi.value = ForegroundResumeUiState()
        }
    }

    /** The resume did not bring the link back: the footer goes, and with no desktop it shows unreachable. */
    internal fun afterForegroundRecoveryFailed() {
        _foregroundResumeUi.value = ForegroundResumeUiState()
        if (_discoveredDesktop.value == null) setDesktopUnreachable(true)
    }

    init {
        // The link kind follows the session: WebRTC data channel or the signaling WebSocket.
        signalingSession.setLinkKindListener { kind -> viewModelScope.launch { DesktopLinkKindUpdate(this@GalleryViewModel, kind)() } }
        viewModelScope.launch { _mediaStoreRefreshTrigger.drop(1).collect { loadMedia() } }
        viewModelScope.launch { _discoveredDesktop.collect { if (it != null) _desktopOfflineNotice.value = false } }
        viewModelScope.launch { RelayStatusPoller(this@GalleryViewModel).run { poll() } }
        viewModelScope.launch { LinkSpeedSampler(this@GalleryViewModel).run { sample() } }
        viewModelScope.launch { pollNetworkTransport(this) }
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        addCloseable { connectivityManager.unregisterNetworkCallback(networkCallback) }
        // Foreground and background of the whole app (not of one activity) move the connection
        // and offline-cache work.
        val appLifecycleObserver = GalleryViewModelAppLifecycleObserver(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
        addCloseable { ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver) }
        startRemoteFallbackWhenNoLanDesktop()
    }

    // ── Google Drive ──

    internal val _driveStatus = MutableStateFlow(driveRepository.getDriveStatus())
    val driveStatus: StateFlow<DriveStatus> = _driveStatus.asStateFlow()

    /** Thumbnails the desktop keeps in Drive for this phone; null when not signed in or unknown. */
    internal val _driveThumbnailCount = MutableStateFlow<Int?>(null)
    val driveThumbnailCount: StateFlow<Int?> = _driveThumbnailCount.asStateFlow()

    fun getGoogleSignInIntent(): Intent = driveRepository.getSignInIntent()

    /**
     * Takes the sign-in activity's result; the Drive status shows the signed-in account, and the
     * thumbnails in Drive are counted again.
     */
    fun handleDriveSignInResult(data: Intent?) {
        driveRepository.handleSignInResult(data)
        _driveStatus.value = driveRepository.getDriveStatus()
        viewModelScope.launch { HandleDriveSignInResultAction(this@GalleryViewModel)() }
    }

    internal suspend fun refreshDriveThumbnailCount() {
        _driveStatus.value = driveRepository.getDriveStatus()
        _driveThumbnailCount.value =
            if (_driveStatus.value is DriveStatus.Connected) driveRepository.getDriveThumbnailCount() else null
    }

    init {
        // An account signed in on an earlier run shows its count from the start.
        viewModelScope.launch { refreshDriveThumbnailCountTask(this@GalleryViewModel) }
    }

    /** Drive thumbnails fetched this run, by "folder/filename", up to 16 MB of bytes. */
    internal val driveThumbnailCache = object : LruCache<String, ByteArray>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray) = value.size
    }

    /**
     * The Drive thumbnail of the desktop's [filename] in [folder] ("default" for the camera roll),
     * from the cache or fetched; [onResult] gets the bytes, or null when Drive has none.
     */
    fun fetchDriveThumbnail(filename: String, folder: String, onResult: (ByteArray?) -> Unit) {
        val cacheKey = "$folder/$filename"
        driveThumbnailCache.get(cacheKey)?.let { return onResult(it) }
        viewModelScope.launch { DriveThumbnailFetch(this@GalleryViewModel, filename, folder, onResult, cacheKey)() }
    }

    /** Signs out of Google; Drive then shows as not connected, with no count. */
    fun disconnectDrive() {
        viewModelScope.launch {
            driveRepository.signOut()
            refreshDriveStatus()
        }
    }

    // ── Settings; onboarding; developer tools ──

    /** The developer pull-to-refresh diagnostics, newest line first (the connection-debug dialog). */
    val devConnectionLog: StateFlow<List<String>> = _devConnectionLog.asStateFlow()
    /** The picture decoded from the last relay bytes test's echo. */
    internal val _devRelayEchoPreview = MutableStateFlow<android.graphics.Bitmap?>(null)
    val devRelayEchoPreview: StateFlow<android.graphics.Bitmap?> = _devRelayEchoPreview.asStateFlow()
    /** The last relay bytes test's outcome, or null before the first test. */
    internal val _devRelayEchoStatus = MutableStateFlow<String?>(null)
    val devRelayEchoStatus: StateFlow<String?> = _devRelayEchoStatus.asStateFlow()

    /** Decodes the echoed bytes of the relay bytes test as the picture they were sent from. */
    internal fun decodeDevEchoBitmap(bytes: ByteArray): android.graphics.Bitmap =
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("Echoed ${bytes.size} B do not decode as an image")

    /**
     * The relay bytes test: the newest photo of the camera roll goes to the desktop in use (LAN or
     * tunnel) at POST /__backy_dev__/echo-bytes and must come back byte for byte; the echo is then
     * decoded and shown. The outcome goes to [devRelayEchoStatus].
     */
    internal suspend fun sendDevRelayBytesTest() {
        val desktop = _discoveredDesktop.value
        val item = _mediaItems.value.filter { !it.isVideo }.maxByOrNull { it.dateAdded }
        val status = when {
            desktop == null -> "Relay bytes test: no desktop"
            item == null -> "Relay bytes test: no photo on this phone"
            else -> backupRepository.postDevEchoBytes(desktop.url(), item).fold(
                onSuccess = { data ->
                    runCatching { bitmapFromDevEcho(data) }.fold(
                        onSuccess = { bmp ->
                            withContext(Dispatchers.Main) { replaceDevRelayEchoPreview(bmp) }
                            "Relay bytes test: ${data.sentLen} B sent, ${data.echoedBytes.size} B back, identical"
                        },
                        onFailure = { "Relay bytes test: ${data.sentLen} B back identical; ${it.message}" },
                    )
                },
                onFailure = { "Relay bytes test failed: ${it.message}" },
            )
        }
        Log.i("GalleryViewModel", status)
        _devRelayEchoStatus.value = status
    }
}
