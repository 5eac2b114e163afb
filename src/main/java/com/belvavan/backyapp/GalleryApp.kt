package com.belvavan.backyapp

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.CameraRollDualStats
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.MemorySemanticFolder
import com.belvavan.backyapp.ui.SyncState
import com.belvavan.backyapp.ui.screens.AlbumDetailScreen
import com.belvavan.backyapp.ui.screens.AlbumsScreen
import com.belvavan.backyapp.ui.screens.CameraRollStatsInfoDialog
import com.belvavan.backyapp.ui.screens.CameraRollDevFilterKind
import com.belvavan.backyapp.ui.screens.FreeUpSpaceConfirmDialog
import com.belvavan.backyapp.ui.screens.ImageViewerScreen
import com.belvavan.backyapp.ui.screens.MediaRepairDialog
import com.belvavan.backyapp.ui.screens.PermissionScreen
import com.belvavan.backyapp.ui.screens.RepairDialog

/**
 * The app's root: the permission gate, then the main screen with the screens, sheets and dialogs
 * reached from it. Navigation is plain state (booleans and nullable targets) held here; the
 * activity's lambdas carry out what needs the activity (permission and delete requests, Drive
 * sign-in, sharing).
 */
@Composable
fun GalleryApp(
    hasPermission: Boolean,
    onRequestPermission: () -> Unit,
    configurationChangeVersion: Int,
    onRequestTrash: (IntentSender, () -> Unit) -> Unit,
    createDriveSignInIntent: (GalleryViewModel) -> Intent,
    onDriveSignInLaunched: ((Intent?) -> Unit) -> Unit,
    onStartDriveSignInIntent: (Intent) -> Unit,
    onShareCachedFullres: (GalleryViewModel, GalleryItem) -> Unit,
    onShareLocal: (GalleryViewModel, GalleryItem) -> Unit,
    onFreeUpLocal: (GalleryViewModel, List<GalleryItem.Local>) -> Unit,
    onBulkShareFromCache: (GalleryViewModel, List<GalleryItem>) -> Unit,
) {
    val context = LocalContext.current
    val viewModel: GalleryViewModel = viewModel(factory = GalleryViewModel.Factory(context as ComponentActivity))
    if (!hasPermission) {
        PermissionScreen(onRequestPermission = onRequestPermission)
        return
    }
    LaunchedEffect(hasPermission) { mediaLoadOnPermission(hasPermission, viewModel) }

    // ── Root navigation state ──
    val showSettings = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val showDebug = remember { mutableStateOf(false) }
    val showDevSettings = remember { mutableStateOf(false) }
    val showDb = remember { mutableStateOf(false) }
    val showNetwork = remember { mutableStateOf(false) }
    val showOfflineCache = remember { mutableStateOf(false) }
    val selectedAlbum = remember { mutableStateOf<Album?>(null) }
    val showAlbumDetail = remember { mutableStateOf(false) }
    val selectedMediaIndex = remember { mutableIntStateOf(0) }
    val showImageViewer = remember { mutableStateOf(false) }
    val showRepairDialog = remember { mutableStateOf(false) }
    val repairInput = remember { mutableStateOf("") }
    val showConnectionDebugDialog = remember { mutableStateOf(false) }
    val showDevTextDialog = remember { mutableStateOf(false) }
    val devTextInput = remember { mutableStateOf("") }
    val showConnectedCelebration = remember { mutableStateOf(false) }
    val showCameraRollStatsInfo = remember { mutableStateOf(false) }
    val showFreeUpConfirm = remember { mutableStateOf(false) }
    val mainTutorialStep = remember { mutableIntStateOf(-1) }
    val tutorialOverflowCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialFreeSpaceMenuCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialDiskCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialBackupCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialPlayRowCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialGridCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val selectedMemoryFolderId = remember { mutableStateOf<String?>(null) }
    val memoriesSearchActive = remember { mutableStateOf(false) }
    val memoriesSearchQuery = remember { mutableStateOf("") }
    val memoryFolderSheetTarget = remember { mutableStateOf<MemorySemanticFolder?>(null) }
    val memoryAlbumMenuTarget = remember { mutableStateOf<Album?>(null) }
    val showFavoriteInfoItem = remember { mutableStateOf<GalleryItem?>(null) }
    val feedLongPressTarget = remember { mutableStateOf<GalleryItem?>(null) }
    val scrollToFavoriteIndex = remember { mutableStateOf<Int?>(null) }

    // ── Display preferences (backy_ui) ──
    val uiPrefs = remember { context.getSharedPreferences("backy_ui", Context.MODE_PRIVATE) }
    val showCleanupPopup = remember { mutableStateOf(true) }
    val showThroughputMeter = remember { mutableStateOf(false) }
    val showConnectionQuality = remember { mutableStateOf(true) }
    val showFeedCameraRoll = remember { mutableStateOf(true) }
    val showFeedMemoryAlbums = remember { mutableStateOf(true) }
    val limitBackgroundUsage = remember { mutableStateOf(false) }
    val backgroundIdleCutoffMin = remember { mutableIntStateOf(1) }
    LaunchedEffect(showSettings.value) {
        loadDisplayPrefs(
            uiPrefs, showSettings, showCleanupPopup, showThroughputMeter, showConnectionQuality,
            showFeedCameraRoll, showFeedMemoryAlbums, limitBackgroundUsage, backgroundIdleCutoffMin,
        )
    }

    // ── View-model state ──
    val mediaItems by viewModel.mediaItems.collectAsState()
    val discoveredDesktop by viewModel.discoveredDesktop.collectAsState()
    val hasConnectedOnce by viewModel.hasConnectedOnce.collectAsState()
    val driveStatus by viewModel.driveStatus.collectAsState()
    val connectionUiPhase by viewModel.connectionUiPhase.collectAsState()
    val relayLinkSpeed by viewModel.relayLinkSpeed.collectAsState()
    val connectionQualityInfo by viewModel.connectionQualityInfo.collectAsState()
    val offlineCacheEnabled by viewModel.offlineCacheEnabled.collectAsState()
    val prefetchActiveBanner by viewModel.offlineCachePrefetchActiveBanner.collectAsState()
    val prefetchCompleteBanner by viewModel.offlineCachePrefetchCompleteBanner.collectAsState()
    val canFreeUp by viewModel.canFreeUp.collectAsState()
    val freeUpSpaceBatchSizeBytes by viewModel.freeUpSpaceBatchSizeBytes.collectAsState()
    val diskSpace by viewModel.diskSpace.collectAsState()
    val backupProgress by viewModel.backupProgress.collectAsState()
    val notBackedUpBytes by viewModel.notBackedUpBytes.collectAsState()
    val batchBackupRunning by viewModel.batchBackupRunning.collectAsState()
    val cameraRollDualStats by viewModel.cameraRollDualStats.collectAsState()
    val coverUri by viewModel.coverUri.collectAsState()
    val orphanCoverage by viewModel.offlineCacheCameraRollOrphanCoverage.collectAsState()
    val memoryFolders by viewModel.memoryFolders.collectAsState()
    val serverFolders by viewModel.serverFolders.collectAsState()
    val memoryHierarchyRefreshing by viewModel.memoryHierarchyRefreshing.collectAsState()
    val folderCoverUris by viewModel.folderCoverUris.collectAsState()
    val folderPreviewUris by viewModel.folderPreviewUris.collectAsState()
    val folderGalleryItems by viewModel.folderGalleryItems.collectAsState()
    val thumbCountsByFolder by viewModel.offlineCacheThumbCountsByFolder.collectAsState()
    val playableVideoCountsByFolder by viewModel.offlineCachePlayableVideoCountsByFolder.collectAsState()
    val favoritesGalleryItems by viewModel.favoritesGalleryItems.collectAsState()
    val favoritesLoading by viewModel.favoritesLoading.collectAsState()
    val allMemoriesFeedItems by viewModel.allMemoriesFeedItems.collectAsState()
    val allMemoriesFeedTotalCount by viewModel.allMemoriesFeedTotalCount.collectAsState()

    // The Pictures page: the camera roll as one album; desktop albums are the read-only ones.
    val essentialAlbums = remember(mediaItems) {
        listOf(
            Album(
                id = "camera",
                name = "Camera",
                coverUri = mediaItems.firstOrNull()?.uri,
                itemCount = mediaItems.size,
                imageCount = mediaItems.count { !it.isVideo },
                videoCount = mediaItems.count { it.isVideo },
                sizeBytes = mediaItems.sumOf { it.sizeBytes },
            )
        )
    }
    val readOnlyAlbums = remember(serverFolders) {
        serverFolders.filter { it.name != "default" }.map { folder ->
            Album(
                id = folder.name,
                name = folder.displayName ?: folder.name,
                coverUri = null,
                itemCount = folder.count,
                imageCount = folder.photoCount,
                videoCount = folder.videoCount,
                sizeBytes = folder.sizeBytes,
            )
        }
    }
    // ── Album detail and the viewer ──
    val galleryItems by viewModel.galleryItems.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val backedUpFileMap by viewModel.backedUpFileMap.collectAsState()
    val syncState by viewModel.syncState.collectAsState()
    val uploadState by viewModel.uploadState.collectAsState()
    val failedBackups by viewModel.failedBackups.collectAsState()
    val favoriteIds by viewModel.favoriteIds.collectAsState()
    val fullresFetchState by viewModel.fullresFetchState.collectAsState()
    val driveThumbnailCount by viewModel.driveThumbnailCount.collectAsState()
    val batchBackupCurrentItemId by viewModel.batchBackupCurrentItemId.collectAsState()
    val batchBackupJustCompletedId by viewModel.batchBackupJustCompletedId.collectAsState()
    val deviceId = remember { DeviceIdManager.getOrCreateDeviceId(context) }
    val detailGridState = rememberLazyGridState()
    val devCameraRollFilters = remember { mutableStateOf(emptySet<CameraRollDevFilterKind>()) }
    val longPressedChildFolder = remember { mutableStateOf<MemorySemanticFolder?>(null) }
    val longPressedItem = remember { mutableStateOf<GalleryItem?>(null) }
    val highlightedGridItemIndex = remember { mutableStateOf<Int?>(null) }
    val createFolderInput = remember { mutableStateOf("") }
    val showCreateFolderSheet = remember { mutableStateOf(false) }
    val repairTarget = remember { mutableStateOf<GalleryItem?>(null) }
    val videoViewerLandscapeFullscreen = remember { mutableStateOf(false) }
    val wasShowingViewer = remember { mutableStateOf(false) }
    val suppressSearchKeyboardOnReturn = remember { mutableStateOf(false) }
    // The open album's items: the camera roll, search results, favorites, the feed, or a desktop album.
    val detailGalleryItems = when (val id = selectedAlbum.value?.id) {
        null -> emptyList()
        "camera" -> galleryItems
        "search" -> searchResults
        "favorites" -> favoritesGalleryItems
        ALL_MEMORIES_FEED_ALBUM_ID -> allMemoriesFeedItems
        else -> folderGalleryItems[id].orEmpty()
    }
    val isReadOnlyAlbum = selectedAlbum.value?.id?.let { it !in setOf("camera", "search", "favorites") } ?: false
    val isBackedUp: (GalleryItem) -> Boolean = { item ->
        item is GalleryItem.Local && backedUpFileMap.containsKey(item.id)
    }
    // (pager index, item) after the dev filters: a phone item is Local or BackedUp, a desktop item an Orphan.
    val gridEntries = detailGalleryItems.mapIndexed { index, item -> index to item }.filter { (_, item) ->
        val kind = when {
            item is GalleryItem.Remote -> CameraRollDevFilterKind.Orphan
            isBackedUp(item) -> CameraRollDevFilterKind.BackedUp
            else -> CameraRollDevFilterKind.Local
        }
        devCameraRollFilters.value.isEmpty() || kind in devCameraRollFilters.value
    }
    // While a sync runs, the open camera grid is read again every few seconds.
    val syncStateNow = rememberUpdatedState(syncState)
    LaunchedEffect(showAlbumDetail.value, selectedAlbum.value?.id, syncState is SyncState.Syncing) {
        refreshCameraAlbumWhileSyncing(viewModel, showAlbumDetail, selectedAlbum, syncStateNow)
    }
    LaunchedEffect(showImageViewer.value) {
        scrollToSelectedMedia(
            detailGalleryItems, detailGridState, wasShowingViewer, showImageViewer, selectedMediaIndex,
            selectedAlbum, suppressSearchKeyboardOnReturn,
        )
    }
    val onDriveLoginClick = {
        onDriveSignInLaunched { data -> viewModel.handleDriveSignInResult(data) }
        onStartDriveSignInIntent(createDriveSignInIntent(viewModel))
    }
    val mainMobileTourPrefs = remember { context.getSharedPreferences("backy_main_mobile_tour", Context.MODE_PRIVATE) }

    Box(Modifier.fillMaxSize()) {
        AlbumsScreen(
            showOnboarding = !hasConnectedOnce,
            // Onboarding's actions join with step 14 (J25).
            onEmailInstallLink = {},
            onShowCode = {},
            mainMobileTourPrefs = mainMobileTourPrefs,
            showConnectedCelebration = showConnectedCelebration,
            mainTutorialStep = mainTutorialStep,
            tutorialOverflowCoords = tutorialOverflowCoords,
            tutorialFreeSpaceMenuCoords = tutorialFreeSpaceMenuCoords,
            tutorialDiskCoords = tutorialDiskCoords,
            tutorialBackupCoords = tutorialBackupCoords,
            tutorialPlayRowCoords = tutorialPlayRowCoords,
            tutorialGridCoords = tutorialGridCoords,
            driveStatus = driveStatus,
            onDriveLoginClick = onDriveLoginClick,
            connectionUiPhase = connectionUiPhase,
            relayThroughputVisible = showThroughputMeter.value,
            relayLinkSpeed = relayLinkSpeed,
            connectionQualityInfo = connectionQualityInfo,
            discoveredDesktop = discoveredDesktop,
            offlineCacheEnabled = offlineCacheEnabled,
            onFreeUpSpaceClick = { showFreeUpConfirm.value = true },
            onSettingsClick = { showSettings.value = true },
            onAboutClick = { showAbout.value = true },
            onDebugClick = { showDebug.value = true },
            onDevSettingsClick = { showDevSettings.value = true },
            onDbClick = { showDb.value = true },
            onNetworkClick = { showNetwork.value = true },
            // The dev ping and relay bytes test join with step 14 (J26).
            onDevPingDesktop = {},
            onDevRelayBytesTest = {},
            repairInput = repairInput,
            showRepairDialog = showRepairDialog,
            showConnectionDebugDialog = showConnectionDebugDialog,
            devTextInput = devTextInput,
            showDevTextDialog = showDevTextDialog,
            offlineCachePrefetchActiveBanner = prefetchActiveBanner,
            offlineCachePrefetchCompleteBanner = prefetchCompleteBanner,
            onOpenOfflineCache = { showOfflineCache.value = true },
            // The banners' dismiss actions join with step 11 (J19).
            onDismissOfflineCachePrefetchActive = {},
            onDismissOfflineCachePrefetchComplete = {},
            canFreeUp = canFreeUp,
            freeUpSpaceBatchSizeBytes = freeUpSpaceBatchSizeBytes,
            showCleanupPopup = showCleanupPopup.value,
            diskSpace = diskSpace,
            backupProgress = backupProgress,
            notBackedUpBytes = notBackedUpBytes,
            batchBackupRunning = batchBackupRunning,
            onBatchBackupToggle = { viewModel.onBatchBackupToggle() },
            essentialAlbums = essentialAlbums,
            cameraRollDualStats = cameraRollDualStats ?: CameraRollDualStats(),
            coverUri = coverUri,
            offlineCacheCameraRollOrphanCoverage = orphanCoverage,
            showCameraRollStatsInfo = showCameraRollStatsInfo,
            onAlbumClick = { album ->
                selectedAlbum.value = album
                showAlbumDetail.value = true
            },
            memoryFolders = memoryFolders,
            readOnlyAlbums = readOnlyAlbums,
            memoryHierarchyRefreshing = memoryHierarchyRefreshing,
            folderCoverUris = folderCoverUris,
            folderPreviewUris = folderPreviewUris,
            folderGalleryItems = folderGalleryItems,
            offlineCacheThumbCountsByFolder = thumbCountsByFolder,
            offlineCachePlayableVideoCountsByFolder = playableVideoCountsByFolder,
            selectedMemoryFolderId = selectedMemoryFolderId,
            memoriesSearchActive = memoriesSearchActive,
            memoriesSearchQuery = memoriesSearchQuery,
            memoryFolderSheetTarget = memoryFolderSheetTarget,
            memoryAlbumMenuTarget = memoryAlbumMenuTarget,
            // Desktop albums, the feed and favorites join with step 8 (J5, J6, J8).
            onEnsureMemoryAlbumGallery = {},
            onOpenMemoryInlinePhoto = { _, _, _ -> },
            favoritesGalleryItems = favoritesGalleryItems,
            favoritesLoading = favoritesLoading,
            scrollToFavoriteIndex = scrollToFavoriteIndex.value,
            onScrollToFavoriteDone = { scrollToFavoriteIndex.value = null },
            onGetFavoriteImageSource = { it.thumbnailUrl },
            onFavoriteItemClick = {},
            showFavoriteInfoItem = showFavoriteInfoItem,
            onLoadFavorites = {},
            allMemoriesFeedItems = allMemoriesFeedItems,
            allMemoriesFeedTotalCount = allMemoriesFeedTotalCount,
            onLoadAllMemoriesFeed = {},
            onLoadMoreAllMemoriesFeed = {},
            onOpenAllMemoriesFeedItem = {},
            feedLongPressTarget = feedLongPressTarget,
            // Search joins with step 10 (J16).
            onTextSearchClick = {},
        )
        if (showAlbumDetail.value && selectedAlbum.value != null) {
            val album = selectedAlbum.value!!
            AlbumDetailScreen(
                // The search bar and landing join with step 10 (J16).
                headerContent = null,
                driveStatus = driveStatus,
                driveThumbnailCount = driveThumbnailCount,
                onDriveLoginClick = onDriveLoginClick,
                // Drive sign-out and Drive thumbnails join with step 13 (J23).
                onDriveDisconnect = {},
                gridState = detailGridState,
                galleryItems = detailGalleryItems,
                // Paging of desktop albums and the feed joins with step 8 (J5, J6).
                onLoadMore = { if (album.id == "camera") viewModel.loadMoreCameraRoll() },
                onBackClick = {
                    showAlbumDetail.value = false
                    selectedAlbum.value = null
                },
                isReadOnlyAlbum = isReadOnlyAlbum,
                showAlbumTextSearch = album.id == "search",
                onTextSearchClick = {},
                connectionUiPhase = connectionUiPhase,
                relayThroughputVisible = showThroughputMeter.value,
                relayLinkSpeed = relayLinkSpeed,
                connectionQualityInfo = connectionQualityInfo,
                desktopUrl = discoveredDesktop?.url() ?: "",
                createFolderInput = createFolderInput,
                showCreateFolderSheet = showCreateFolderSheet,
                showSearchLanding = false,
                searchLandingContent = null,
                albumId = album.id,
                albumName = album.name,
                gridItemsForCount = detailGalleryItems,
                showDevCameraRollFilter = BuildConfig.IS_DEV && album.id == "camera",
                // Memory folders inside album detail join with step 8 (J5, J7).
                semanticChildFolders = emptyList(),
                folderPreviewUris = folderPreviewUris,
                folderCoverUris = folderCoverUris,
                onOpenSemanticChildAlbum = {},
                onOpenSemanticFolder = {},
                gridEntries = gridEntries,
                isOffline = discoveredDesktop == null,
                isBackedUp = isBackedUp,
                syncState = syncState,
                onFetchDriveThumbnail = { _, _, onResult -> onResult(null) },
                onMediaItemClick = { index ->
                    selectedMediaIndex.intValue = index
                    showImageViewer.value = true
                },
                batchBackupCurrentItemId = batchBackupCurrentItemId,
                batchBackupJustCompletedId = batchBackupJustCompletedId,
                // Offline-cache copies join with step 11 (J19).
                resolveRemoteDisplayUrl = { _, url -> url },
                // Desktop albums and the feed count through countDetailItems with step 8 (J5, J6).
                prepareScrollToBottom = { detailGalleryItems.size },
                mediaGridStartIndex = if (album.id != "search") 1 else 0,
                devCameraRollFilters = devCameraRollFilters,
                longPressedChildFolder = longPressedChildFolder,
                longPressedItem = longPressedItem,
                highlightedGridItemIndex = highlightedGridItemIndex,
            )
        }
        if (showImageViewer.value) {
            ImageViewerScreen(
                galleryItems = detailGalleryItems,
                initialIndex = selectedMediaIndex.intValue,
                onPageChanged = { selectedMediaIndex.intValue = it },
                onBackClick = { showImageViewer.value = false },
                onVideoLandscapeFullscreenChanged = { videoViewerLandscapeFullscreen.value = it },
                currentAlbumId = selectedAlbum.value?.id ?: "",
                isOffline = discoveredDesktop == null,
                discoveredDesktop = discoveredDesktop,
                driveStatus = driveStatus,
                onFetchDriveThumbnail = { _, _, onResult -> onResult(null) },
                fullresFetchState = fullresFetchState,
                // The Drive full-res request joins with step 13 (J23).
                onRequestFullresFromDrive = {},
                getCachedFullres = viewModel::getCachedFullres,
                backedUpFileMap = backedUpFileMap,
                deviceId = deviceId,
                useProgressiveRemoteStills = true,
                // Offline-cache preheat and copies join with step 11 (J19).
                onPreheatOfflineCache = {},
                resolveRemoteDisplayUrl = { _, url -> url },
                uploadState = uploadState,
                syncState = syncState,
                failedBackupIds = failedBackups.keys,
                isBackedUp = isBackedUp,
                onSendToDesktop = { item -> if (item is GalleryItem.Local) viewModel.sendToDesktop(item) },
                repairTarget = repairTarget,
                favoriteIds = favoriteIds,
                // Favorites join with step 8 (J8).
                onAddFavorite = { _, _ -> },
                onRemoveFavorite = { _, _ -> },
                isFavoriteHeartEnabled = { _, _ -> false },
                onShare = { item ->
                    if (item is GalleryItem.Local) onShareLocal(viewModel, item) else onShareCachedFullres(viewModel, item)
                },
                canDelete = !isReadOnlyAlbum,
                // Delete joins with step 9 (J12).
                onDelete = {},
            )
        }
        // J2: the camera tile's stats.
        if (showCameraRollStatsInfo.value) {
            CameraRollStatsInfoDialog(
                stats = cameraRollDualStats ?: CameraRollDualStats(),
                onDismiss = { showCameraRollStatsInfo.value = false },
            )
        }
        // J4: the menu's repair (kind:filename) and the viewer's repair of one item.
        if (showRepairDialog.value) {
            RepairDialog(repairInput, showRepairDialog) { input ->
                viewModel.repairMediaByName(input)?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            }
        }
        repairTarget.value?.let { target ->
            val onPhone = (target as? GalleryItem.Local)?.item
            MediaRepairDialog(
                itemName = target.displayName,
                blockReason = if (onPhone == null) {
                    "Only your PC keeps this item now; there is no copy on this phone to send again."
                } else {
                    viewModel.repairBlockReason()
                },
                onRepair = {
                    repairTarget.value = null
                    onPhone?.let { viewModel.repairMedia(it) }
                },
                onDismiss = { repairTarget.value = null },
            )
        }
        // J18: the confirmation before the backed-up copies leave the phone.
        if (showFreeUpConfirm.value) {
            val onPhone = galleryItems.filterIsInstance<GalleryItem.Local>()
            val toFree = onPhone - viewModel.getItemsToKeepForFreeUp(onPhone).toSet()
            FreeUpSpaceConfirmDialog(
                itemCount = toFree.size,
                bytes = toFree.sumOf { it.fileSize },
                onConfirm = {
                    showFreeUpConfirm.value = false
                    onFreeUpLocal(viewModel, onPhone)
                },
                onDismiss = { showFreeUpConfirm.value = false },
            )
        }
        // Search and faces (step 10), the offline cache (step 11), settings, about and the
        // developer screens (step 14) open over the main screen here, which stays composed under
        // them.
    }
}

/** The album id of the "All memories" feed opened as an album. */
internal const val ALL_MEMORIES_FEED_ALBUM_ID = "__all_memories_feed__"
