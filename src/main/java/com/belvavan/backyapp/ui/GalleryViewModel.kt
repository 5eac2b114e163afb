package com.belvavan.backyapp.ui

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.BackupForegroundService
import com.belvavan.backyapp.data.BackedUpMedia
import com.belvavan.backyapp.data.BackedUpRepository
import com.belvavan.backyapp.data.BackupRepository
import com.belvavan.backyapp.data.BackyDatabase
import com.belvavan.backyapp.data.CacheRepairGate
import com.belvavan.backyapp.data.DriveRepository
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.FolderMediaRepository
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.data.LocalGallery
import com.belvavan.backyapp.data.MediaItem
import com.belvavan.backyapp.data.OfflineCacheCameraRollOrphanCoverage
import com.belvavan.backyapp.data.OfflineCacheRepository
import com.belvavan.backyapp.data.PermanentUploadFailures
import com.belvavan.backyapp.debug.AppDebugLogCollector
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.image.AlbumCoverCache
import com.belvavan.backyapp.image.FavoriteThumbnailCache
import com.belvavan.backyapp.remote.DesktopRemoteSession
import com.belvavan.backyapp.remote.WebRtcQualitySnapshot
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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

    // ── J2 camera roll; J3 batch backup; J4 one upload or repair; J18 free up space ──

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
            GalleryViewModelSpecialInlinedMap6(backedUpRepository.observeAll()).collect { _backedUpFileMap.value = it }
        }
        // The grid: the roll, then the backed-up items no longer on the phone.
        viewModelScope.launch {
            combine(_mediaItems, _serverFetchedPages, _backedUpItems, _discoveredDesktop) { media, served, uploaded, desktop ->
                GalleryItemsBuilder(context)(media, served, uploaded, desktop)
            }.collect { _galleryItems.value = it }
        }
        viewModelScope.launch { GalleryViewModelSpecialInlinedMap5(galleryItems).collect { _coverUri.value = it.orEmpty() } }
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
                _freeUpSpaceBatchSizeBytes.value = FreeUpSpaceBatchSizeBytesLambda()(deps.media, deps.roomIds, deps.sessionIds)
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
                val baseUrl = desktop.url()
                val batchUploadedIds = mutableSetOf<Long>()
                while (isActive) {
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
     * items, as many as [FreeUpSpaceBatchSizeBytesLambda] counts).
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

    // ── J5 albums; J6 feed; J7 memory folders; J8 favorites; J14 covers; J15 jump ──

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

    internal suspend fun syncPendingMemoryFolderOps(baseUrl: String) {
        // Queue is read once; rows added afterwards wait for a later call.
        val pending = withContext(Dispatchers.IO) { memoryFolderQueueDao.getAllOrdered() }
        for (row in pending) {
            withContext(Dispatchers.IO) { memoryFolderQueueDao.deleteById(row.id) }
        }
    }

    // ── J9 viewer; J10 video; J11 share; J12 delete; J13 info ──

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

    // ── J16 search; J17 faces ──

    internal val _searchResults = MutableStateFlow<List<GalleryItem>>(emptyList())
    val searchResults: StateFlow<List<GalleryItem>> = _searchResults.asStateFlow()

    // ── J19 offline cache ──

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

    /**
     * Queues the thumbnail (and, for a video, a playable copy) of an item just backed up, so the
     * offline cache keeps it once the phone's copy is freed.
     */
    internal fun enqueueOfflineCacheAfterBackup(filename: String, isVideo: Boolean) {
        viewModelScope.launch {
            offlineCacheRepository.enqueueAfterBackup(OfflineCacheRepository.CAMERA_ROLL_FOLDER, filename, isVideo)
        }
    }

    private suspend fun endCacheRepair(cacheRepair: Ref.ObjectRef<CacheRepairGate.Repair?>) {
        // A null element means no repair was started, so there is nothing to end.
        val repair = cacheRepair.element ?: return
        offlineCacheRepository.endRepairFile(repair)
    }

    // ── J20 LAN connection; J22 device dropped ──

    /** One health probe of the desktop, kept for the connection-quality figures. */
    data class ProbeSample(val ok: Boolean, val timedOut: Boolean, val rttMs: Long)

    internal val _hasConnectedOnce = MutableStateFlow(
        this.context.getSharedPreferences("backy_has_connected_once", Context.MODE_PRIVATE).getBoolean("connected", false)
    )
    val hasConnectedOnce: StateFlow<Boolean> = _hasConnectedOnce.asStateFlow()
    internal val _connectionUiPhase = MutableStateFlow(ConnectionUiPhase.SearchingLan)
    val connectionUiPhase: StateFlow<ConnectionUiPhase> = _connectionUiPhase.asStateFlow()
    internal val _probeHistory = MutableStateFlow<List<ProbeSample>>(emptyList())

    // ── J21 relay and background ──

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

    // ── J23 Google Drive ──

    internal val _driveStatus = MutableStateFlow(driveRepository.getDriveStatus())
    val driveStatus: StateFlow<DriveStatus> = _driveStatus.asStateFlow()

    /** Thumbnails the desktop keeps in Drive for this phone; null when not signed in or unknown. */
    internal val _driveThumbnailCount = MutableStateFlow<Int?>(null)
    val driveThumbnailCount: StateFlow<Int?> = _driveThumbnailCount.asStateFlow()

    fun getGoogleSignInIntent(): Intent = driveRepository.getSignInIntent()

    /** Takes the sign-in activity's result; the Drive status shows the signed-in account. */
    fun handleDriveSignInResult(data: Intent?) {
        driveRepository.handleSignInResult(data)
        _driveStatus.value = driveRepository.getDriveStatus()
    }

    internal suspend fun refreshDriveThumbnailCount() {
        _driveStatus.value = driveRepository.getDriveStatus()
        _driveThumbnailCount.value =
            if (_driveStatus.value is DriveStatus.Connected) driveRepository.getDriveThumbnailCount() else null
    }

    // ── J24 settings; J25 onboarding; J26 developer tools ──
}
