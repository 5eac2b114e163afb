/*
 * Builds the whole gallery UI from one composable: it shows a permission screen until access is
 * granted, then keeps every screen, sheet and dialog switch as remembered state and draws them
 * stacked in one Box. Data flows from GalleryViewModel's flows, collected here, into the screens,
 * and user actions flow back as lambdas that either change this local state or start view-model
 * work in viewModelScope. Several effects watch keys such as the found desktop, the open album and
 * the viewer, and they hand live State holders to helper runners so those can read current values
 * later. Helpers in other files receive this state by reference and may change it.
 */
package com.belvavan.backyapp

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.data.GalleryMediaInfoDetails
import com.belvavan.backyapp.data.OfflineCacheSettingsBucket
import com.belvavan.backyapp.data.loadGalleryMediaInfoDetails
import com.belvavan.backyapp.data.normalizeEpochMillis
import com.belvavan.backyapp.remote.DesktopSignalingIdStore
import com.belvavan.backyapp.ui.CameraRollDualStats
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.GalleryViewModelRemoveMemoryAlbumFromFolder
import com.belvavan.backyapp.ui.GalleryViewModelRenameMemoryAlbum
import com.belvavan.backyapp.ui.MemorySemanticFolder
import com.belvavan.backyapp.ui.SyncState
import com.belvavan.backyapp.ui.addMemoryAlbumToFolder
import com.belvavan.backyapp.ui.components.ForegroundResumeFooter
import com.belvavan.backyapp.ui.createMemoryFolder
import com.belvavan.backyapp.ui.deleteMemorySemanticFolder
import com.belvavan.backyapp.ui.loadMedia
import com.belvavan.backyapp.ui.loadMoreAllMemoriesFeed
import com.belvavan.backyapp.ui.loadMoreFolderGallery
import com.belvavan.backyapp.ui.queueRemaining
import com.belvavan.backyapp.ui.refreshConnection
import com.belvavan.backyapp.ui.renameMemoryFolder
import com.belvavan.backyapp.ui.repairAndRestoreDeviceId
import com.belvavan.backyapp.ui.requestFullresFromDrive
import com.belvavan.backyapp.ui.runMoveMemorySemanticFolder
import com.belvavan.backyapp.ui.runMoveMemorySemanticFolderOneLevelUp
import com.belvavan.backyapp.ui.screens.AlbumDetailScreen
import com.belvavan.backyapp.ui.screens.AlbumDetailScreenBottomSheet
import com.belvavan.backyapp.ui.screens.AlbumDetailSheetContent
import com.belvavan.backyapp.ui.screens.AlbumInfoDialog
import com.belvavan.backyapp.ui.screens.AlbumsScreen
import com.belvavan.backyapp.ui.screens.AlbumsScreenDebugDialogButton
import com.belvavan.backyapp.ui.screens.MemoryAlbumMenuSheetContent
import com.belvavan.backyapp.ui.screens.CameraRollDevFilterKind
import com.belvavan.backyapp.ui.screens.CameraRollStatsInfoDialog
import com.belvavan.backyapp.ui.screens.DbScreen
import com.belvavan.backyapp.ui.screens.DebugScreen
import com.belvavan.backyapp.ui.screens.DeleteConfirmDialog
import com.belvavan.backyapp.ui.screens.DevDismissButton
import com.belvavan.backyapp.ui.screens.DevSendTextButton
import com.belvavan.backyapp.ui.screens.DevSettingsScreen
import com.belvavan.backyapp.ui.screens.DevTextField
import com.belvavan.backyapp.ui.screens.FavoriteSheetContent
import com.belvavan.backyapp.ui.screens.FeedMemoryBottomSheetContent
import com.belvavan.backyapp.ui.screens.FirstDesktopConnectCelebrationContent
import com.belvavan.backyapp.ui.screens.FreeUpSpaceConfirmDialog
import com.belvavan.backyapp.ui.screens.GlobalFaceMergesScreen
import com.belvavan.backyapp.ui.screens.GlobalUniqueFacesScreen
import com.belvavan.backyapp.ui.screens.ImageViewerScreen
import com.belvavan.backyapp.ui.screens.MainGalleryTutorialOverlay
import com.belvavan.backyapp.ui.screens.MediaInfoDialog
import com.belvavan.backyapp.ui.screens.MediaRepairDialog
import com.belvavan.backyapp.ui.screens.MemoryFolderSheetContent
import com.belvavan.backyapp.ui.screens.MoveFolderButtonLabel
import com.belvavan.backyapp.ui.screens.MoveFolderSheetContent
import com.belvavan.backyapp.ui.screens.NetworkScreen
import com.belvavan.backyapp.ui.screens.OfflineCacheScreen
import com.belvavan.backyapp.ui.screens.PermissionScreen
import com.belvavan.backyapp.ui.screens.RenameAlbumSheetContent
import com.belvavan.backyapp.ui.screens.RepairDialog
import com.belvavan.backyapp.ui.screens.SettingsScreen
import com.belvavan.backyapp.ui.screens.UniqueFacesScreen
import com.belvavan.backyapp.ui.screens.clearCameraStickerAndCoverPick
import com.belvavan.backyapp.ui.screens.scrollToFocusedItem
import com.belvavan.backyapp.ui.screens.startMainTutorial
import com.belvavan.backyapp.ui.theme.GalleryOnSecondary
import com.belvavan.backyapp.ui.theme.galleryBackground
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
    // The context is cast to ComponentActivity for the view-model factory, and later to
    // MainActivity for several helpers, so this composable must be hosted by that activity.
    val context = LocalContext.current
    val viewModel: GalleryViewModel = viewModel(factory = GalleryViewModel.Factory(context as ComponentActivity))
    // The early return keeps every remember and effect below out of the composition while
    // permission is missing, so all of this state starts fresh once permission arrives.
    if (!hasPermission) {
        PermissionScreen(onRequestPermission = onRequestPermission)
        return
    }
    // Because of the early return above, hasPermission is always true here. The effect starts when
    // the main screen first enters the composition, and starts again only if the permission gate
    // returns and is passed once more.
    LaunchedEffect(hasPermission) { mediaLoadOnPermission(hasPermission, viewModel) }

    // ── Root navigation state ──
    val showSettings = remember { mutableStateOf(false) }
    // Each flag or nullable target below opens one screen, sheet or dialog. Clearing it closes
    // that view, and the Box further down decides which view draws on top.
    val showAbout = remember { mutableStateOf(false) }
    val showDebug = remember { mutableStateOf(false) }
    val showDevSettings = remember { mutableStateOf(false) }
    val showDb = remember { mutableStateOf(false) }
    val showNetwork = remember { mutableStateOf(false) }
    val showOfflineCache = remember { mutableStateOf(false) }
    val selectedAlbum = remember { mutableStateOf<Album?>(null) }
    val showAlbumDetail = remember { mutableStateOf(false) }
    // An index into detailGalleryItems, the unfiltered list of the open album. It is not an index
    // into gridEntries. The viewer both reads and writes it.
    val selectedMediaIndex = remember { mutableIntStateOf(0) }
    val showImageViewer = remember { mutableStateOf(false) }
    val showRepairDialog = remember { mutableStateOf(false) }
    // Text state for the repair dialog. AlbumsScreen and RepairDialog both get the same holder.
    val repairInput = remember { mutableStateOf("") }
    val showConnectionDebugDialog = remember { mutableStateOf(false) }
    val showDevTextDialog = remember { mutableStateOf(false) }
    val devTextInput = remember { mutableStateOf("") }
    val showConnectedCelebration = remember { mutableStateOf(false) }
    val showCameraRollStatsInfo = remember { mutableStateOf(false) }
    val showFreeUpConfirm = remember { mutableStateOf(false) }
    // -1 means the tutorial is not running. The overlay further down shows only for values of 0 or
    // more, and the celebration dialog only for values below 0.
    val mainTutorialStep = remember { mutableIntStateOf(-1) }
    // Layout positions that AlbumsScreen reports for the tutorial overlay to point at. They stay
    // null until that content has been laid out.
    val tutorialOverflowCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialFreeSpaceMenuCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialDiskCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialBackupCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialPlayRowCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val tutorialGridCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The memory folder level shown on the Albums page; null means the root. The child-folder and
    // move lists further down are computed from it.
    val selectedMemoryFolderId = remember { mutableStateOf<String?>(null) }
    val memoriesSearchActive = remember { mutableStateOf(false) }
    val memoriesSearchQuery = remember { mutableStateOf("") }
    val memoryFolderSheetTarget = remember { mutableStateOf<MemorySemanticFolder?>(null) }
    val memoryAlbumMenuTarget = remember { mutableStateOf<Album?>(null) }
    val showFavoriteInfoItem = remember { mutableStateOf<GalleryItem?>(null) }
    // Set by a long-press in the feed. While it is non-null, the feed item sheet further down is
    // shown.
    val feedLongPressTarget = remember { mutableStateOf<GalleryItem?>(null) }
    // Set when the viewer closes on the Favorites page, and cleared through onScrollToFavoriteDone
    // once AlbumsScreen has scrolled.
    val scrollToFavoriteIndex = remember { mutableStateOf<Int?>(null) }
    // Where the search was opened from, its title, and the face screens over it.
    val searchReturnAlbum = remember { mutableStateOf<Album?>(null) }
    // When true, back from the search album reopens the global people screen instead of returning
    // to an album.
    val searchReturnToGlobalFaces = remember { mutableStateOf(false) }
    val searchAlbumName = remember { mutableStateOf("Search") }
    // Passed to faceAlbumFilterClear when leaving the search.
    val pendingFaceAlbumFilter = remember { mutableStateOf<Set<String>?>(null) }
    val showUniqueFaces = remember { mutableStateOf(false) }
    val showGlobalUniqueFaces = remember { mutableStateOf(false) }
    val uniqueFacesSelecting = remember { mutableStateOf(false) }
    val showGlobalFaceMerges = remember { mutableStateOf(false) }
    // Filled by the Settings screen. manualIpConnect gets its value and this holder.
    val manualIpInput = remember { mutableStateOf("") }
    // The memory folder and album sheets' targets and inputs.
    val pendingRenameSemanticFolder = remember { mutableStateOf<MemorySemanticFolder?>(null) }
    // Shared by the folder sheet and the rename sheet. The folder sheet gets the holder, and the
    // rename sheet's text field edits it.
    val renameSemanticFolderInput = remember { mutableStateOf("") }
    val pendingMoveFolderTarget = remember { mutableStateOf<MemorySemanticFolder?>(null) }
    val pendingRenameAlbum = remember { mutableStateOf<Album?>(null) }
    val renameAlbumInput = remember { mutableStateOf("") }
    val memoryAlbumInfoTarget = remember { mutableStateOf<Album?>(null) }
    val pendingAddAlbumToFolder = remember { mutableStateOf<Album?>(null) }
    // The item to focus in its album's grid, or (feed) to open in the viewer.
    val pendingGoToFavoriteGridItem = remember { mutableStateOf<GalleryItem?>(null) }
    // A feed item waiting to be opened in the viewer once the feed album's items include it.
    // PendingFavoriteViewerLauncher consumes it.
    val pendingGoToFavoriteItem = remember { mutableStateOf<GalleryItem?>(null) }
    // Set by goToAlbumOfItem before the album changes. FolderGalleryLoader reads it and
    // albumDetailReloadReset resets it, both as State, so this holder passes the flag between
    // them.
    val skipFolderGalleryReloadForFavoriteNav = remember { mutableStateOf(false) }
    // A counter handed to PendingFavoriteViewerLauncher with the viewer flags.
    val imageViewerSession = remember { mutableIntStateOf(0) }
    // The offline cache screen's folder rows.
    val offlineCacheBucketRows = remember { mutableStateOf(emptyList<OfflineCacheSettingsBucket>()) }
    // Onboarding's code dialog.
    val showPhoneCode = remember { mutableStateOf(false) }

    // ── Display preferences (backy_ui) ──
    val uiPrefs = remember { context.getSharedPreferences("backy_ui", Context.MODE_PRIVATE) }
    // These defaults hold only until loadDisplayPrefs fills them from backy_ui in the effect
    // below.
    val showCleanupPopup = remember { mutableStateOf(true) }
    val showThroughputMeter = remember { mutableStateOf(false) }
    val showConnectionQuality = remember { mutableStateOf(true) }
    val showFeedCameraRoll = remember { mutableStateOf(true) }
    val showFeedMemoryAlbums = remember { mutableStateOf(true) }
    val limitBackgroundUsage = remember { mutableStateOf(false) }
    // A count in minutes, going by its name. It is handed unchanged to SettingsScreen.
    val backgroundIdleCutoffMin = remember { mutableIntStateOf(1) }
    // Keyed on showSettings, so the display preferences are read again when the main screen first
    // shows and each time Settings opens or closes. That picks up what the Settings screen wrote
    // to uiPrefs.
    LaunchedEffect(showSettings.value) {
        // The holders are passed themselves, not their values, so loadDisplayPrefs can write into
        // them.
        loadDisplayPrefs(
            uiPrefs, showSettings, showCleanupPopup, showThroughputMeter, showConnectionQuality,
            showFeedCameraRoll, showFeedMemoryAlbums, limitBackgroundUsage, backgroundIdleCutoffMin,
        )
    }

    // ── View-model state ──
    val mediaItems by viewModel.mediaItems.collectAsState()
    // The State object is kept as well as its value, so runners started from effects can read the
    // current desktop after a suspension instead of the value captured at launch.
    val discoveredDesktopState = viewModel.discoveredDesktop.collectAsState()
    // Delegated reads of the same State, used in composition and as the key of the discovery
    // effect.
    val discoveredDesktop by discoveredDesktopState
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
    // As with the desktop, the State holder goes to FolderGalleryLoader, while the delegated value
    // drives the grid.
    val folderGalleryItemsState = viewModel.folderGalleryItems.collectAsState()
    val folderGalleryItems by folderGalleryItemsState
    val thumbCountsByFolder by viewModel.offlineCacheThumbCountsByFolder.collectAsState()
    val playableVideoCountsByFolder by viewModel.offlineCachePlayableVideoCountsByFolder.collectAsState()
    val favoritesGalleryItems by viewModel.favoritesGalleryItems.collectAsState()
    val favoritesLoading by viewModel.favoritesLoading.collectAsState()
    val allMemoriesFeedItems by viewModel.allMemoriesFeedItems.collectAsState()
    val allMemoriesFeedTotalCount by viewModel.allMemoriesFeedTotalCount.collectAsState()
    // This value also keys the deviceId remember further down, so the id is read again when it
    // flips.
    val deviceWasDropped by viewModel.deviceWasDropped.collectAsState()
    val isRefreshingDisk by viewModel.isRefreshingDisk.collectAsState()
    // A composition-bound scope. Work launched here is cancelled when GalleryApp leaves the
    // composition, unlike launchVm's work.
    val scope = rememberCoroutineScope()
    // Remembers whether the previous discovery value was non-null, so recovery runs only on a
    // change from found to lost, and not on a first composition with no desktop.
    val hadDesktop = remember { mutableStateOf(false) }
    // A desktop found or typed in: its disk figures and folders. A desktop link that dropped is
    // searched for again, unless the desktop dropped this phone.
    LaunchedEffect(discoveredDesktop) {
        // Gets the State rather than the value, so it reads the desktop as it stands after any
        // suspension.
        refreshServerOnDiscovery(discoveredDesktopState, viewModel)
        // Checked before hadDesktop is updated. With an old value of non-null and a new value of
        // null, recovery runs. A first null value does not trigger it.
        if (discoveredDesktop == null && hadDesktop.value) recoverDroppedDesktopLink(viewModel, context as MainActivity)
        // Written last, so the next run of the effect compares against this run's value.
        hadDesktop.value = discoveredDesktop != null
    }

    // The Pictures page: the camera roll as one album; desktop albums are the read-only ones.
    val essentialAlbums = remember(mediaItems) {
        // Recomputed only when mediaItems changes. An empty camera roll gives a null cover and
        // zero for every count.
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
    // Recomputed only when serverFolders changes. Each remaining folder keeps its name as the id,
    // which detailGalleryItems and goToAlbumOfItem look up; the display name falls back to the raw
    // name.
    val readOnlyAlbums = remember(serverFolders) {
        // The desktop's "default" folder is left out, since the Camera album already stands for
        // those items.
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
    // The Favorites page and the feed open in album detail and the viewer as albums of their own.
    val favoritesAlbum = Album("favorites", "Favorites", null, favoritesGalleryItems.size, 0, 0)
    // Its count comes from allMemoriesFeedTotalCount, not from the number of feed items loaded so
    // far.
    val allMemoriesFeedAlbum = Album(ALL_MEMORIES_FEED_ALBUM_ID, "All memories", null, allMemoriesFeedTotalCount, 0, 0)
    // Null whenever no desktop is found. Every folder and album action below captures this value
    // at composition time and receives null while offline.
    val desktopUrl = discoveredDesktop?.url()
    // A favorite's picture: its cached thumbnail, else the desktop's.
    val onGetFavoriteImageSource: (GalleryItem.Remote) -> String = { item ->
        viewModel.favoriteThumbnailCache.getCachedUri(item.folder ?: "default", item.filename) ?: item.thumbnailUrl
    }
    // The album an item comes from, by its folder name.
    val albumNameOf: (GalleryItem) -> String = { item ->
        val folder = (item as? GalleryItem.Remote)?.folder ?: "default"
        if (folder == "default") "Camera" else readOnlyAlbums.firstOrNull { it.id == folder }?.name ?: folder
    }
    // Read once from backy_ui when first composed. FavoriteSheetContent gets both this holder and
    // uiPrefs, so it can change the background image.
    val appBackgroundImageSource = remember { mutableStateOf(uiPrefs.getString("app_background_image_source", null)) }
    // The desktop folder names other than "default", passed to syncMemoryFoldersFromServer after a
    // folder delete.
    val serverFolderNames = serverFolders.map { it.name }.filter { it != "default" }.toSet()
    // Work a sheet starts runs in viewModelScope, so it ends even when the sheet goes away.
    fun launchVm(block: suspend CoroutineScope.() -> Unit) {
        // Because the work runs in the view-model scope, it outlives this composable's scope and
        // the sheet that started it.
        viewModel.viewModelScope.launch(block = block)
    }

    // ── Memory folder and album actions ──
    val selectedMemoryFolder = memoryFolders.firstOrNull { it.id == selectedMemoryFolderId.value }
    // The known folder ids. Parent links to ids outside this set are treated as absent in the
    // lists below.
    val memoryFolderIds = memoryFolders.map { it.id }.toSet()
    // Folders whose parent is unknown stand at the root, as on the Albums page.
    val childMemoryFolders = memoryFolders.filter { f ->
        f.parentId?.takeIf { it in memoryFolderIds } == selectedMemoryFolderId.value
    }
    // The same rule at the root level. It is built independently of the current selection, for the
    // move sheet.
    val rootMemoryFolders = memoryFolders.filter { f -> f.parentId?.takeIf { it in memoryFolderIds } == null }
    // For each folder, the ids of all folders below it at any depth. Example: with A as parent of
    // B and B as parent of C, A maps to {B, C}, B to {C} and C to the empty set. The move sheet
    // gets this map.
    val descendantsByFolderId = memoryFolders.associate { folder ->
        val ids = mutableSetOf<String>()
        // This walk matches on raw parentId, not on the known-id rule used above.
        fun collect(id: String) {
            // ids.add returns false for an id already collected, which ends the walk on a loop.
            // Example: if A and B name each other as parent, collecting from A adds B, then A,
            // then stops, so A maps to {B, A}.
            memoryFolders.filter { it.parentId == id }.forEach { if (ids.add(it.id)) collect(it.id) }
        }
        // Recomputed on every recomposition, with one walk per folder and a filter over all
        // folders at each step.
        collect(folder.id)
        folder.id to ids.toSet()
    }
    // The folder and album actions below all run through launchVm, so each finishes even after its
    // sheet closes.
    val onRenameSemanticFolder: (String, String) -> Unit = { id, title ->
        launchVm { viewModel.renameMemoryFolder(desktopUrl, id, title) }
    }
    val onMoveMemorySemanticFolderToParent: (String, String) -> Unit = { id, parentId ->
        launchVm { viewModel.runMoveMemorySemanticFolder(id, parentId, desktopUrl) }
    }
    val onMoveMemorySemanticFolderUp: (String) -> Unit = { id ->
        launchVm { viewModel.runMoveMemorySemanticFolderOneLevelUp(id, desktopUrl) }
    }
    // A delete first changes local state through deleteMemorySemanticFolder, then tries to reach
    // the desktop.
    val onDeleteMemorySemanticFolder: (String) -> Unit = { id ->
        launchVm {
            viewModel.deleteMemorySemanticFolder(id)
            // The deletion is queued; it goes out now when the desktop is there.
            val url = desktopUrl ?: return@launchVm
            // A full read from the server follows only when syncPendingMemoryFolderOps returns
            // false and queueRemaining() reports zero. Any other result skips it.
            if (!viewModel.syncPendingMemoryFolderOps(url) && viewModel.queueRemaining() == 0) {
                viewModel.syncMemoryFoldersFromServer(url, serverFolderNames)
            }
        }
    }
    // A helper object built per call. It gets the desktop URL, the view model, the folder and the
    // album's id, and execute does the work inside the launched coroutine.
    val onRemoveMemoryAlbumFromFolder: (Album, String) -> Unit = { album, folderId ->
        launchVm { GalleryViewModelRemoveMemoryAlbumFromFolder(desktopUrl, viewModel, folderId, album.id).execute() }
    }
    // Built the same way as the folder-removal helper above, with the new name in place of the
    // folder.
    val onRenameMemoryAlbum: (Album, String) -> Unit = { album, name ->
        launchVm { GalleryViewModelRenameMemoryAlbum(desktopUrl, album.id, name, viewModel).execute() }
    }

    // ── Album detail and the viewer ──
    val galleryItems by viewModel.galleryItems.collectAsState()
    // Backs the "search" album's items in detailGalleryItems.
    val searchResults by viewModel.searchResults.collectAsState()
    // Its State holder goes to PendingFavoriteViewerLauncher, while the value feeds isBackedUp and
    // the viewer.
    val backedUpFileMapState = viewModel.backedUpFileMap.collectAsState()
    val backedUpFileMap by backedUpFileMapState
    val syncState by viewModel.syncState.collectAsState()
    val uploadState by viewModel.uploadState.collectAsState()
    val failedBackups by viewModel.failedBackups.collectAsState()
    val favoriteIds by viewModel.favoriteIds.collectAsState()
    val fullresFetchState by viewModel.fullresFetchState.collectAsState()
    val driveThumbnailCount by viewModel.driveThumbnailCount.collectAsState()
    val batchBackupCurrentItemId by viewModel.batchBackupCurrentItemId.collectAsState()
    val batchBackupJustCompletedId by viewModel.batchBackupJustCompletedId.collectAsState()
    // Read again when the phone is dropped or registered anew (a new id).
    val deviceId = remember(deviceWasDropped) { DeviceIdManager.getOrCreateDeviceId(context) }
    // ── Search and faces ──
    val searchQuery = viewModel.searchQuery.collectAsState()
    val searchActive by viewModel.searchActive.collectAsState()
    val searchGlobal = viewModel.searchGlobal.collectAsState()
    val searchLoading = viewModel.searchLoading.collectAsState()
    val searchError = viewModel.searchError.collectAsState()
    val globalFaceFilterIds = viewModel.globalFaceFilterIds.collectAsState()
    val globalFaceOnlyThem = viewModel.globalFaceOnlyThem.collectAsState()
    val faceClusters = viewModel.faceClusters.collectAsState()
    val faceClustersLoading = viewModel.faceClustersLoading.collectAsState()
    val globalFaceClusters = viewModel.globalFaceClusters.collectAsState()
    val globalFaceClustersLoading = viewModel.globalFaceClustersLoading.collectAsState()
    val globalFaceClustersHasMore by viewModel.globalFaceClustersHasMore.collectAsState()
    val globalFaceClustersLoadingMore by viewModel.globalFaceClustersLoadingMore.collectAsState()
    val selectedGlobalFaceSimilarity by viewModel.selectedGlobalFaceSimilarity.collectAsState()
    val selectedGlobalFaceSimilarityLoading by viewModel.selectedGlobalFaceSimilarityLoading.collectAsState()
    val manualGlobalMerges by viewModel.manualGlobalMerges.collectAsState()
    val manualGlobalMergesLoading by viewModel.manualGlobalMergesLoading.collectAsState()
    // Opens the search album: from the Search tab (null) over every folder, or from an album over its folder.
    val openSearch = { from: Album? ->
        searchReturnAlbum.value = from
        searchAlbumName.value = "Search"
        viewModel.openSearch(from?.let { if (it.id == "camera") "default" else it.id })
        selectedAlbum.value = Album("search", "Search", null, 0, 0, 0)
        showAlbumDetail.value = true
    }
    // One grid state shared by every album detail screen. The scroll-back and focus effects below
    // scroll it.
    val detailGridState = rememberLazyGridState()
    val devCameraRollFilters = remember { mutableStateOf(emptySet<CameraRollDevFilterKind>()) }
    // Set by album detail on a long-press of a child folder. An effect further down moves it into
    // memoryFolderSheetTarget.
    val longPressedChildFolder = remember { mutableStateOf<MemorySemanticFolder?>(null) }
    val longPressedItem = remember { mutableStateOf<GalleryItem?>(null) }
    // Passed to scrollToFocusedItem, which can mark the focused grid item, and to
    // AlbumDetailScreen, which draws it.
    val highlightedGridItemIndex = remember { mutableStateOf<Int?>(null) }
    val createFolderInput = remember { mutableStateOf("") }
    val showCreateFolderSheet = remember { mutableStateOf(false) }
    // Set by the viewer and read by MediaRepairDialog further down.
    val repairTarget = remember { mutableStateOf<GalleryItem?>(null) }
    // The item sheet: cover slot picking, the heart burst, and what opens from it.
    val coverSlotPickActive = remember { mutableStateOf(false) }
    val sheetFavHeartCenter = remember { mutableStateOf<Offset?>(null) }
    // A counter for the heart animation on the item sheet, which AlbumDetailSheetContent updates
    // together with the trigger below.
    val heartBurstCounter = remember { mutableStateOf(0L) }
    val heartBurstTrigger = remember { mutableStateOf<Pair<Long, Offset>?>(null) }
    val dismissSheetAfterHeartBurst = remember { mutableStateOf(false) }
    val infoItemTarget = remember { mutableStateOf<GalleryItem?>(null) }
    // Set by the item sheet. The confirmation dialog further down reads longPressedItem when it
    // acts.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showCameraStickerArch = remember { mutableStateOf(false) }
    val videoViewerLandscapeFullscreen = remember { mutableStateOf(false) }
    // Lets scrollToSelectedMedia tell a viewer closing from the first composition.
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
    // Everything except the camera, search and favorites albums counts as read-only, so desktop
    // albums, memory folders and the feed album all are. No album gives false. The viewer's
    // canDelete is the negation of this.
    val isReadOnlyAlbum = selectedAlbum.value?.id?.let { it !in setOf("camera", "search", "favorites") } ?: false
    // True only for a phone item whose id appears in the backed-up map; Remote items are never
    // counted as backed up here.
    val isBackedUp: (GalleryItem) -> Boolean = { item ->
        item is GalleryItem.Local && backedUpFileMap.containsKey(item.id)
    }
    // (pager index, item) after the dev filters: a phone item is Local or BackedUp, a desktop item an Orphan.
    val gridEntries = detailGalleryItems.mapIndexed { index, item -> index to item }.filter { (_, item) ->
        val kind = when {
            // Example: with filters {Local} and items [Remote, Local, Local backed up], only (1,
            // Local) is kept. The original index 1 is kept, so a tap still opens the viewer on the
            // right page of detailGalleryItems.
            item is GalleryItem.Remote -> CameraRollDevFilterKind.Orphan
            isBackedUp(item) -> CameraRollDevFilterKind.BackedUp
            else -> CameraRollDevFilterKind.Local
        }
        // An empty filter set shows everything. Outside dev builds the filter row is hidden, so
        // the set stays empty.
        devCameraRollFilters.value.isEmpty() || kind in devCameraRollFilters.value
    }
    // While a sync runs, the open camera grid is read again every few seconds.
    val syncStateNow = rememberUpdatedState(syncState)
    // The key uses only whether a sync is in progress, so progress updates do not restart the
    // effect. It restarts when the sync starts or ends, or when album detail or the album changes.
    LaunchedEffect(showAlbumDetail.value, selectedAlbum.value?.id, syncState is SyncState.Syncing) {
        // syncStateNow lets the running loop see the latest sync state without being restarted on
        // every change.
        refreshCameraAlbumWhileSyncing(viewModel, showAlbumDetail, selectedAlbum, syncStateNow)
    }
    // Runs when the viewer opens and when it closes. The helper uses wasShowingViewer to act only
    // on the close, bringing the grid to the last page viewed.
    LaunchedEffect(showImageViewer.value) {
        scrollToSelectedMedia(
            detailGalleryItems, detailGridState, wasShowingViewer, showImageViewer, selectedMediaIndex,
            selectedAlbum, suppressSearchKeyboardOnReturn,
        )
    }
    // ── A desktop album's items load as it opens ──
    LaunchedEffect(selectedAlbum.value?.id, desktopUrl) {
        // Keyed on the album id and the desktop URL, so a desktop found while an album is open
        // loads that album. The loader gets State holders and reads current values when it runs.
        FolderGalleryLoader(
            viewModel, selectedAlbum, skipFolderGalleryReloadForFavoriteNav, folderGalleryItemsState, discoveredDesktopState,
        ).run()
    }
    // Runs each time album detail opens or closes, with the reload-skip flag handed over for it to
    // reset.
    LaunchedEffect(showAlbumDetail.value) { albumDetailReloadReset(showAlbumDetail, skipFolderGalleryReloadForFavoriteNav) }
    // Memory folders whose direct parent is the open album's id. Unlike childMemoryFolders, this
    // uses parentId as it is.
    val semanticChildFolders = selectedAlbum.value?.id?.let { id -> memoryFolders.filter { it.parentId == id } }.orEmpty()
    // Example: a non-search album with two child folders gives 1 + 2 + 1 = 4, and the search album
    // with none gives 0. scrollToFocusedItem and AlbumDetailScreen get this value.
    val mediaGridStartIndex = (if (selectedAlbum.value?.id != "search") 1 else 0) + semanticChildFolders.size +
        (if (semanticChildFolders.isNotEmpty()) 1 else 0)
    // ── Jump from an item to its album, where the grid scrolls to it and flashes it ──
    val viewRoot = LocalView.current
    // Example: a Remote item in folder "trip" opens the "trip" read-only album, or a placeholder
    // named "trip" with zero counts when none is listed. Local items and the "default" folder open
    // Camera.
    val goToAlbumOfItem: (GalleryItem) -> Unit = { item ->
        val folder = (item as? GalleryItem.Remote)?.folder ?: "default"
        showImageViewer.value = false
        skipFolderGalleryReloadForFavoriteNav.value = true
        selectedAlbum.value = if (folder == "default") {
            // The list always holds exactly the Camera album, so first() finds it.
            essentialAlbums.first()
        } else {
            readOnlyAlbums.firstOrNull { it.id == folder } ?: Album(folder, folder, null, 0, 0, 0)
        }
        showAlbumDetail.value = true
        pendingGoToFavoriteGridItem.value = item
    }
    // Keyed on the pending item and the album's items, so it runs again as the target album's
    // items load until the item can be found.
    LaunchedEffect(pendingGoToFavoriteGridItem.value, detailGalleryItems) {
        // The resolver runs first, then the scroll. The clear callback ends the pending jump.
        PendingFavoriteGridResolver(detailGalleryItems, viewModel, pendingGoToFavoriteGridItem, selectedAlbum).run()
        scrollToFocusedItem(
            pendingGoToFavoriteGridItem.value, detailGalleryItems, detailGridState, mediaGridStartIndex, viewRoot,
            { pendingGoToFavoriteGridItem.value = null }, backedUpFileMap, highlightedGridItemIndex,
        )
    }
    // A feed item opens in the viewer over the whole feed.
    LaunchedEffect(pendingGoToFavoriteItem.value, detailGalleryItems) {
        // Also keyed on the item list, so a feed item picked before the feed album's items are in
        // place opens once they arrive.
        PendingFavoriteViewerLauncher(
            detailGalleryItems, viewModel, pendingGoToFavoriteItem, selectedAlbum, backedUpFileMapState,
            selectedMediaIndex, imageViewerSession, showImageViewer,
        ).run()
    }
    // The result callback is registered before the sign-in intent starts, so the result already
    // has a handler when it comes back to the activity.
    val onDriveLoginClick = {
        onDriveSignInLaunched { data -> viewModel.handleDriveSignInResult(data) }
        onStartDriveSignInIntent(createDriveSignInIntent(viewModel))
    }
    // Kept apart from backy_ui. AlbumsScreen, startMainTutorial and the tutorial overlay all get
    // it.
    val mainMobileTourPrefs = remember { context.getSharedPreferences("backy_main_mobile_tour", Context.MODE_PRIVATE) }
    // ── Share, delete (viewer and item sheet) ──
    val shareItem: (GalleryItem) -> Unit = { item ->
        if (item is GalleryItem.Local) onShareLocal(viewModel, item) else onShareCachedFullres(viewModel, item)
    }
    // A phone item goes through the system's trash request (API 30+; before that it is deleted
    // directly); the camera roll is read again once it is done.
    val trashLocal: (GalleryItem.Local) -> Unit = { local ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The final true asks the system to move the item to the trash, not to restore it.
            // loadMedia runs from the callback that onRequestTrash receives.
            val request = MediaStore.createTrashRequest(context.contentResolver, listOf(local.contentUri), true)
            onRequestTrash(request.intentSender) { viewModel.loadMedia() }
        } else {
            // Before API 30 a failing delete is swallowed by runCatching, and the camera roll is
            // read again either way.
            runCatching { context.contentResolver.delete(local.contentUri, null, null) }
            viewModel.loadMedia()
        }
    }
    // ── The finished-prefetch banner goes after a while; the prefetch waits while the viewer
    // shows a desktop video ──
    val prefetchCompleteBannerState = viewModel.offlineCachePrefetchCompleteBanner.collectAsState()
    // Keyed on the banner value. The helper gets the State as well, so it can check the banner as
    // it stands once its delay ends.
    LaunchedEffect(prefetchCompleteBanner) { clearPrefetchBannerAfterDelay(viewModel, prefetchCompleteBannerState) }
    // Runs again on each page turn, so the helper sees which item is on screen.
    LaunchedEffect(showImageViewer.value, selectedMediaIndex.intValue, detailGalleryItems) {
        prefetchYieldUpdate(detailGalleryItems, viewModel, showImageViewer, selectedMediaIndex)
    }
    // Runs when the viewer opens or closes, with the landscape-fullscreen flag handed over as
    // well.
    LaunchedEffect(showImageViewer.value) { imageViewerReset(viewModel, showImageViewer, videoViewerLandscapeFullscreen) }

    // Later children draw over earlier ones. Album detail covers the albums page, the viewer
    // covers detail, and the sheets, full screens, dialogs and developer screens follow in the
    // order written.
    Box(Modifier.fillMaxSize()) {
        // The main page. It stays composed under everything drawn after it, so its state and
        // scroll positions survive.
        AlbumsScreen(
            showOnboarding = !hasConnectedOnce,
            onEmailInstallLink = { emailInstallLink(context) },
            onShowCode = { showPhoneCode.value = true },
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
            connectionQualityInfo = connectionQualityInfo.takeIf { showConnectionQuality.value },
            discoveredDesktop = discoveredDesktop,
            offlineCacheEnabled = offlineCacheEnabled,
            onFreeUpSpaceClick = { showFreeUpConfirm.value = true },
            onSettingsClick = { showSettings.value = true },
            onAboutClick = { showAbout.value = true },
            onDebugClick = { showDebug.value = true },
            onDevSettingsClick = { showDevSettings.value = true },
            onDbClick = { showDb.value = true },
            onNetworkClick = { showNetwork.value = true },
            onDevPingDesktop = { scope.launch(Dispatchers.IO) { sendFileChunkPing(context as MainActivity) } },
            onDevRelayBytesTest = { launchVm { sendDevRelayBytesTest(viewModel) } },
            repairInput = repairInput,
            showRepairDialog = showRepairDialog,
            showConnectionDebugDialog = showConnectionDebugDialog,
            devTextInput = devTextInput,
            showDevTextDialog = showDevTextDialog,
            offlineCachePrefetchActiveBanner = prefetchActiveBanner,
            offlineCachePrefetchCompleteBanner = prefetchCompleteBanner,
            onOpenOfflineCache = { showOfflineCache.value = true },
            onDismissOfflineCachePrefetchActive = { viewModel.cancelOfflineCachePrefetch(true) },
            onDismissOfflineCachePrefetchComplete = viewModel::clearOfflineCachePrefetchCompleteBanner,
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
            onEnsureMemoryAlbumGallery = { id -> viewModel.loadFolderGallery(id, desktopUrl) },
            onOpenMemoryInlinePhoto = { album, index, _ ->
                selectedAlbum.value = album
                selectedMediaIndex.intValue = index
                showImageViewer.value = true
            },
            favoritesGalleryItems = favoritesGalleryItems,
            favoritesLoading = favoritesLoading,
            scrollToFavoriteIndex = scrollToFavoriteIndex.value,
            onScrollToFavoriteDone = { scrollToFavoriteIndex.value = null },
            onGetFavoriteImageSource = onGetFavoriteImageSource,
            onFavoriteItemClick = { index ->
                selectedAlbum.value = favoritesAlbum
                selectedMediaIndex.intValue = index
                showImageViewer.value = true
            },
            showFavoriteInfoItem = showFavoriteInfoItem,
            onLoadFavorites = { launchVm { viewModel.loadFavorites() } },
            // The feed shows the camera roll's backups ("default") and the desktop's albums as set.
            allMemoriesFeedItems = remember(allMemoriesFeedItems, showFeedCameraRoll.value, showFeedMemoryAlbums.value) {
                // Items with a null or "default" folder, Local items included, follow the camera
                // roll toggle; every other folder follows the albums toggle. With both toggles off
                // the list is empty, while the total count passed next is unchanged.
                allMemoriesFeedItems.filter { item ->
                    if (((item as? GalleryItem.Remote)?.folder ?: "default") == "default") showFeedCameraRoll.value else showFeedMemoryAlbums.value
                }
            },
            allMemoriesFeedTotalCount = allMemoriesFeedTotalCount,
            onLoadAllMemoriesFeed = { force ->
                launchVm { if (force || viewModel.allMemoriesFeedItems.value.isEmpty()) viewModel.loadMoreAllMemoriesFeed() }
            },
            onLoadMoreAllMemoriesFeed = { launchVm { viewModel.loadMoreAllMemoriesFeed() } },
            onOpenAllMemoriesFeedItem = { item ->
                selectedAlbum.value = allMemoriesFeedAlbum
                pendingGoToFavoriteItem.value = item
            },
            feedLongPressTarget = feedLongPressTarget,
            onTextSearchClick = { openSearch(null) },
            appBackgroundImageSource = appBackgroundImageSource.value,
            isRefreshing = isRefreshingDisk,
            onRefresh = {
                viewModel._isRefreshingDisk.value = true
                viewModel.refreshConnection()
            },
        )
        // Both conditions are needed. goToAlbumOfItem and search set the album and the flag
        // separately, and feed and favorite viewing set an album without opening detail.
        if (showAlbumDetail.value && selectedAlbum.value != null) {
            // Non-null, as checked on the line above in this same composition.
            val album = selectedAlbum.value!!
            AlbumDetailScreen(
                headerContent = if (album.id == "search") {
                    {
                        // The search header appears only for the search album. Every other album
                        // passes null.
                        SearchBarContent(
                            viewModel, searchQuery, searchGlobal, globalFaceFilterIds, globalFaceClusters,
                            globalFaceOnlyThem, searchLoading, searchError, suppressSearchKeyboardOnReturn,
                        )
                    }
                } else null,
                driveStatus = driveStatus,
                driveThumbnailCount = driveThumbnailCount,
                onDriveLoginClick = onDriveLoginClick,
                onDriveDisconnect = { viewModel.disconnectDrive() },
                gridState = detailGridState,
                galleryItems = detailGalleryItems,
                onLoadMore = {
                    when (album.id) {
                        "camera" -> viewModel.loadMoreCameraRoll()
                        // Feed paging is a suspend call, so it runs in viewModelScope. Search and
                        // favorites have no next page, and any other id pages its desktop folder.
                        ALL_MEMORIES_FEED_ALBUM_ID -> launchVm { viewModel.loadMoreAllMemoriesFeed() }
                        "search", "favorites" -> Unit
                        else -> viewModel.loadMoreFolderGallery(album.id)
                    }
                },
                onBackClick = {
                    if (album.id == "search") {
                        // Back from the search goes to the people it came from, else to its album.
                        faceAlbumFilterClear(viewModel, pendingFaceAlbumFilter)
                        // Album detail stays open on the search album, and the global people
                        // screen is drawn over it because it is composed later in the Box.
                        if (searchReturnToGlobalFaces.value) {
                            searchReturnToGlobalFaces.value = false
                            showGlobalUniqueFaces.value = true
                        } else {
                            // A null return album, meaning the Search tab, closes album detail.
                            selectedAlbum.value = searchReturnAlbum.value
                            showAlbumDetail.value = searchReturnAlbum.value != null
                            searchReturnAlbum.value = null
                        }
                    } else {
                        // Leaving any other album clears the selection, which also empties
                        // detailGalleryItems.
                        showAlbumDetail.value = false
                        selectedAlbum.value = null
                    }
                },
                isReadOnlyAlbum = isReadOnlyAlbum,
                // The camera roll and the desktop albums can be searched.
                showAlbumTextSearch = album.id !in setOf("search", "favorites", ALL_MEMORIES_FEED_ALBUM_ID),
                onTextSearchClick = { openSearch(album) },
                connectionUiPhase = connectionUiPhase,
                relayThroughputVisible = showThroughputMeter.value,
                relayLinkSpeed = relayLinkSpeed,
                connectionQualityInfo = connectionQualityInfo.takeIf { showConnectionQuality.value },
                desktopUrl = discoveredDesktop?.url() ?: "",
                createFolderInput = createFolderInput,
                showCreateFolderSheet = showCreateFolderSheet,
                showSearchLanding = album.id == "search" && !searchActive,
                searchLandingContent = {
                    SearchLandingSection(
                        viewModel, searchGlobal, showGlobalUniqueFaces, globalFaceClusters, faceClusters,
                        globalFaceClustersLoading, faceClustersLoading, searchAlbumName, searchReturnToGlobalFaces,
                        searchReturnAlbum, selectedAlbum, showUniqueFaces,
                    )()
                },
                albumId = album.id,
                albumName = if (album.id == "search") searchAlbumName.value else album.name,
                gridItemsForCount = detailGalleryItems,
                showDevCameraRollFilter = BuildConfig.IS_DEV && album.id == "camera",
                semanticChildFolders = semanticChildFolders,
                folderPreviewUris = folderPreviewUris,
                folderCoverUris = folderCoverUris,
                onOpenSemanticChildAlbum = { id ->
                    selectedAlbum.value = readOnlyAlbums.firstOrNull { it.id == id } ?: Album(id, id, null, 0, 0, 0)
                },
                onOpenSemanticFolder = { id ->
                    val folder = memoryFolders.firstOrNull { it.id == id }
                    selectedAlbum.value = Album(id, folder?.title ?: id, null, 0, 0, 0)
                },
                gridEntries = gridEntries,
                isOffline = discoveredDesktop == null,
                isBackedUp = isBackedUp,
                syncState = syncState,
                onFetchDriveThumbnail = viewModel::fetchDriveThumbnail,
                onMediaItemClick = { index ->
                    selectedMediaIndex.intValue = index
                    showImageViewer.value = true
                },
                batchBackupCurrentItemId = batchBackupCurrentItemId,
                batchBackupJustCompletedId = batchBackupJustCompletedId,
                resolveRemoteDisplayUrl = viewModel::resolveRemoteDisplayUrl,
                prepareScrollToBottom = { countDetailItems(viewModel, detailGalleryItems, selectedAlbum) },
                mediaGridStartIndex = mediaGridStartIndex,
                devCameraRollFilters = devCameraRollFilters,
                longPressedChildFolder = longPressedChildFolder,
                longPressedItem = longPressedItem,
                highlightedGridItemIndex = highlightedGridItemIndex,
            )
        }
        if (showImageViewer.value) {
            // The viewer pages through the full detailGalleryItems, not the filtered grid. It can
            // also open with no album detail beneath it, from favorites, the feed or an inline
            // memory photo.
            ImageViewerScreen(
                galleryItems = detailGalleryItems,
                initialIndex = selectedMediaIndex.intValue,
                onPageChanged = { selectedMediaIndex.intValue = it },
                onBackClick = {
                    showImageViewer.value = false
                    // Favorites scroll back to the item last viewed.
                    if (selectedAlbum.value?.id == "favorites" && !showAlbumDetail.value) {
                        // Only when the viewer was opened from the Favorites page, not from album
                        // detail. AlbumsScreen then scrolls there and clears the index.
                        scrollToFavoriteIndex.value = selectedMediaIndex.intValue
                    }
                },
                onVideoLandscapeFullscreenChanged = { videoViewerLandscapeFullscreen.value = it },
                currentAlbumId = selectedAlbum.value?.id ?: "",
                isOffline = discoveredDesktop == null,
                discoveredDesktop = discoveredDesktop,
                driveStatus = driveStatus,
                onFetchDriveThumbnail = viewModel::fetchDriveThumbnail,
                fullresFetchState = fullresFetchState,
                onRequestFullresFromDrive = { filename -> launchVm { viewModel.requestFullresFromDrive(filename) } },
                getCachedFullres = viewModel::getCachedFullres,
                backedUpFileMap = backedUpFileMap,
                deviceId = deviceId,
                useProgressiveRemoteStills = true,
                onPreheatOfflineCache = viewModel::preheatOfflineCache,
                resolveRemoteDisplayUrl = viewModel::resolveRemoteDisplayUrl,
                uploadState = uploadState,
                syncState = syncState,
                failedBackupIds = failedBackups.keys,
                isBackedUp = isBackedUp,
                onSendToDesktop = { item -> if (item is GalleryItem.Local) viewModel.sendToDesktop(item) },
                repairTarget = repairTarget,
                favoriteIds = favoriteIds,
                onAddFavorite = viewModel::addFavorite,
                onRemoveFavorite = viewModel::removeFavorite,
                isFavoriteHeartEnabled = viewModel::isFavoriteHeartEnabled,
                onShare = shareItem,
                canDelete = !isReadOnlyAlbum,
                // A desktop orphan is deleted there, and the viewer closes.
                onDelete = { item ->
                    when (item) {
                        is GalleryItem.Local -> trashLocal(item)
                        is GalleryItem.Remote -> launchVm {
                            // The handler gets showImageViewer so it can close the viewer after
                            // deleting on the desktop.
                            OrphanDeleteHandler(viewModel, item, desktopUrl, showImageViewer, context as MainActivity).run()
                        }
                    }
                },
            )
        }
        // ── The item sheet (long-press in album detail) ──
        longPressedItem.value?.let { item ->
            val itemSheetState = rememberModalBottomSheetState()
            // A scope for this sheet's own work, handed to the sheet content with its state.
            val itemSheetScope = rememberCoroutineScope()
            // Dismissing clears the item and then the cover-pick and sticker flags, so the next
            // sheet opens plain.
            ModalBottomSheet(
                onDismissRequest = {
                    longPressedItem.value = null
                    clearCameraStickerAndCoverPick(showCameraStickerArch, longPressedItem, coverSlotPickActive)
                },
                sheetState = itemSheetState,
            ) {
                // Read on each composition of the sheet, so the sheet follows the album that is
                // open.
                val albumId = selectedAlbum.value?.id
                AlbumDetailSheetContent(
                    albumId = albumId,
                    isReadOnlyAlbum = isReadOnlyAlbum,
                    item = item,
                    backedUpFileMap = backedUpFileMap,
                    favoriteIds = favoriteIds,
                    isFavoriteHeartEnabled = viewModel::isFavoriteHeartEnabled,
                    coverSlotPickActive = coverSlotPickActive,
                    onSetCover = { target, slot ->
                        val coverAlbumId = albumId ?: return@AlbumDetailSheetContent
                        launchVm { setAlbumCoverOrToast(viewModel, coverAlbumId, target, slot, context as MainActivity) }
                    },
                    scope = itemSheetScope,
                    sheetState = itemSheetState,
                    longPressedItem = longPressedItem,
                    onShare = shareItem,
                    showJumpToAlbum = albumId in setOf("favorites", ALL_MEMORIES_FEED_ALBUM_ID, "search"),
                    onJumpToAlbum = goToAlbumOfItem,
                    onRemoveFavorite = viewModel::removeFavorite,
                    onAddFavorite = viewModel::addFavorite,
                    infoItemTarget = infoItemTarget,
                    sheetFavHeartCenter = sheetFavHeartCenter,
                    heartBurstCounter = heartBurstCounter,
                    heartBurstTrigger = heartBurstTrigger,
                    dismissSheetAfterHeartBurst = dismissSheetAfterHeartBurst,
                    showDeleteConfirm = showDeleteConfirm,
                    showCameraStickerArch = showCameraStickerArch,
                    viewRoot = viewRoot,
                    context = context,
                )
            }
        }
        // ── The memory album sheet (long-press on an album tile or an inline photo) ──
        memoryAlbumMenuTarget.value?.let { album ->
            ModalBottomSheet(onDismissRequest = { memoryAlbumMenuTarget.value = null }) {
                // The sheet content is an object invoked with the sheet's ColumnScope. It gets the
                // folder level shown on the Albums page, not the album open in detail.
                MemoryAlbumMenuSheetContent(
                    album, selectedMemoryFolder, childMemoryFolders, onRemoveMemoryAlbumFromFolder, memoryAlbumMenuTarget,
                    pendingRenameAlbum, renameAlbumInput, memoryAlbumInfoTarget, pendingAddAlbumToFolder,
                ).invoke(this)
            }
        }
        // ── The memory folder sheet (a folder tile's ⋮, or a long-press on a child folder) ──
        LaunchedEffect(longPressedChildFolder.value) {
            // The long-press target is moved into the sheet target and then cleared. A later
            // long-press on the same folder then changes the state again and restarts this effect.
            longPressedChildFolder.value?.let {
                memoryFolderSheetTarget.value = it
                longPressedChildFolder.value = null
            }
        }
        memoryFolderSheetTarget.value?.let { folder ->
            ModalBottomSheet(onDismissRequest = { memoryFolderSheetTarget.value = null }) {
                // The content object's Content runs with the sheet's scope as receiver.
                with(
                    MemoryFolderSheetContent(
                        folder, onMoveMemorySemanticFolderUp, onDeleteMemorySemanticFolder, memoryFolderSheetTarget,
                        pendingRenameSemanticFolder, renameSemanticFolderInput, pendingMoveFolderTarget, selectedMemoryFolderId,
                    )
                ) { Content() }
            }
        }
        // ── Rename a folder ──
        AlbumDetailScreenBottomSheet(
            pendingRenameSemanticFolderState = pendingRenameSemanticFolder,
            renameSemanticFolderInputState = renameSemanticFolderInput,
            onRenameSemanticFolder = onRenameSemanticFolder,
            onDismiss = { pendingRenameSemanticFolder.value = null },
            sheetState = rememberModalBottomSheetState(),
        )
        // ── Move a folder ──
        pendingMoveFolderTarget.value?.let { source ->
            ModalBottomSheet(onDismissRequest = { pendingMoveFolderTarget.value = null }) {
                // The move sheet gets the current level, the root level and the descendants map,
                // from which it can work out where a folder may move.
                with(
                    MoveFolderSheetContent(
                        source, selectedMemoryFolder, childMemoryFolders, rootMemoryFolders, descendantsByFolderId,
                        onMoveMemorySemanticFolderToParent, pendingMoveFolderTarget, selectedMemoryFolderId,
                    )
                ) { Content() }
            }
        }
        // ── Rename an album ──
        pendingRenameAlbum.value?.let { album ->
            ModalBottomSheet(onDismissRequest = { pendingRenameAlbum.value = null }) {
                // The dismiss lambda and the content both clear pendingRenameAlbum;
                // renameAlbumInput holds the text.
                RenameAlbumSheetContent(album, renameAlbumInput, onRenameMemoryAlbum, pendingRenameAlbum).invoke(this)
            }
        }
        // ── Add an album to a folder of the level shown ──
        pendingAddAlbumToFolder.value?.let { album ->
            ModalBottomSheet(onDismissRequest = { pendingAddAlbumToFolder.value = null }) {
                // The targets are the folders of the level shown on the Albums page
                // (selectedMemoryFolderId).
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Add \"${album.name}\" to folder", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    // An empty level shows only this note and no buttons.
                    if (childMemoryFolders.isEmpty()) {
                        Text("No folders in this level.", color = GalleryOnSecondary, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Each button starts the add in viewModelScope and closes the sheet at once,
                    // without waiting for the result.
                    childMemoryFolders.forEach { target ->
                        TextButton(
                            onClick = {
                                launchVm { viewModel.addMemoryAlbumToFolder(desktopUrl, target.id, album.id) }
                                pendingAddAlbumToFolder.value = null
                            },
                        ) { MoveFolderButtonLabel(target) }
                    }
                }
            }
        }
        // ── Create a folder (album detail's New folder); inside a memory folder it goes there ──
        if (showCreateFolderSheet.value) {
            // Opened from album detail's New folder. The input keeps its text between openings,
            // since nothing here clears it.
            ModalBottomSheet(onDismissRequest = { showCreateFolderSheet.value = false }) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("New folder", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    // The field edits createFolderInput directly.
                    OutlinedTextField(
                        value = createFolderInput.value,
                        onValueChange = { createFolderInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Folder name") },
                        singleLine = true,
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { showCreateFolderSheet.value = false }) { Text("Cancel") }
                        // Enabled only for non-blank input, so the trimmed title is never empty.
                        // The parent is the open album only when its id is a known memory folder.
                        // Example: inside folder "f1" the new folder goes under f1, and inside
                        // Camera it goes to the root.
                        TextButton(
                            onClick = {
                                val title = createFolderInput.value.trim()
                                val parentId = selectedAlbum.value?.id?.takeIf { it in memoryFolderIds }
                                launchVm { viewModel.createMemoryFolder(parentId, desktopUrl, title) }
                                showCreateFolderSheet.value = false
                            },
                            enabled = createFolderInput.value.isNotBlank(),
                        ) { Text("Create") }
                    }
                }
            }
        }
        // ── The favorite sheet (long-press on the Favorites page) ──
        showFavoriteInfoItem.value?.let { item ->
            ModalBottomSheet(onDismissRequest = { showFavoriteInfoItem.value = null }) {
                // The background source is the cached or desktop thumbnail for a Remote item, and
                // the content URI for a Local one. viewModelScope is passed so work started from
                // the sheet outlives it.
                FavoriteSheetContent(
                    item = item,
                    albumName = albumNameOf(item),
                    favoriteBackgroundSource = when (item) {
                        is GalleryItem.Remote -> onGetFavoriteImageSource(item)
                        is GalleryItem.Local -> item.uri
                    },
                    scope = viewModel.viewModelScope,
                    context = context,
                    appBackgroundPrefs = uiPrefs,
                    appBackgroundImageSource = appBackgroundImageSource,
                    showFavoriteInfoItem = showFavoriteInfoItem,
                    onGoToAlbumFromFavorite = goToAlbumOfItem,
                )
            }
        }
        // ── The feed item sheet (long-press in the feed) ──
        feedLongPressTarget.value?.let { target ->
            val details by produceState<GalleryMediaInfoDetails?>(null, target) {
                // Null until loaded, which shows "Unknown" in the camera and location labels. A
                // new target starts a new load.
                value = loadGalleryMediaInfoDetails(context, target)
            }
            // The full weekday, day, month name and year in the device's locale.
            // normalizeEpochMillis is applied to dateForSorting before formatting, and the same
            // string fills both date labels.
            val date = SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(Date(normalizeEpochMillis(target.dateForSorting)))
            ModalBottomSheet(onDismissRequest = { feedLongPressTarget.value = null }) {
                with(
                    FeedMemoryBottomSheetContent(
                        sheetTitle = target.displayName,
                        subtitle = albumNameOf(target),
                        dateLabel = date,
                        takenDateLabel = date,
                        cameraLabel = details?.cameraLine ?: "Unknown",
                        locationLabel = details?.locationLine ?: "Unknown",
                        onOpenAllMemoriesFeedItem = { item ->
                            selectedAlbum.value = allMemoriesFeedAlbum
                            pendingGoToFavoriteItem.value = item
                        },
                        target = target,
                        feedLongPressTarget = feedLongPressTarget,
                    )
                ) { invoke() }
            }
        }
        // The offline cache, settings, about and the developer screens open
        // over the main screen here, which stays composed under them.
        // ── Settings: the desktop's manual IP, registering anew, the display preferences ──
        if (showSettings.value) {
            // Drawn over the main screen. Its toggles write the same holders that loadDisplayPrefs
            // fills, so the main screen follows them at once.
            SettingsScreen(
                manualIpInput = manualIpInput,
                onConnect = {
                    // On the main thread: a failed connect shows a toast.
                    scope.launch(Dispatchers.Main) {
                        manualIpConnect(viewModel, manualIpInput.value, context as MainActivity, showSettings, manualIpInput)
                    }
                },
                onBack = { showSettings.value = false },
                uiPrefs = uiPrefs,
                showCleanupPopup = showCleanupPopup,
                showThroughputMeter = showThroughputMeter,
                showConnectionQuality = showConnectionQuality,
                showFeedCameraRoll = showFeedCameraRoll,
                showFeedMemoryAlbums = showFeedMemoryAlbums,
                limitBackgroundUsage = limitBackgroundUsage,
                backgroundIdleCutoffMin = backgroundIdleCutoffMin,
                onRegisterAsNewDevice = viewModel::registerAsNewDevice,
                onOpenOfflineCache = { showOfflineCache.value = true },
            )
        }
        // ── The offline cache: its settings and a row per desktop folder (the prefetch banner
        // and Settings open it) ──
        if (showOfflineCache.value) {
            // Collected only while this screen is shown, so its flows are not watched otherwise.
            val repo = viewModel.offlineCacheRepository
            val allowBackground by repo.allowBackgroundFlow.collectAsState()
            val maxCacheBytes by repo.maxCacheBytesFlow.collectAsState()
            // remember keeps one flow instance, so collectAsState does not subscribe again on each
            // recomposition. It shows 0 until the first emission.
            val totalBytes by remember { repo.totalBytesFlow() }.collectAsState(0L)
            val deleteProgress by repo.deleteProgress.collectAsState()
            val prefetchProgress by viewModel.offlineCachePrefetchProgress.collectAsState()
            // Read once when the screen opens; changes go to the view model and this holder
            // together.
            val videoMode = remember { mutableStateOf(repo.videoCacheMode()) }
            // Read once per opening. A failure shows 0 free bytes.
            val deviceFreeBytes = remember { runCatching { repo.deviceStorageStats().freeBytes }.getOrDefault(0L) }
            // deleteProgress == null in the key reloads the rows when a deletion starts and when
            // it ends, not on every progress step.
            LaunchedEffect(serverFolders, thumbCountsByFolder, playableVideoCountsByFolder, orphanCoverage, deleteProgress == null) {
                loadOfflineCacheBuckets(viewModel, offlineCacheBucketRows)
            }
            OfflineCacheScreen(
                enabled = offlineCacheEnabled,
                onEnabledChange = viewModel::setOfflineCacheEnabled,
                allowBackground = allowBackground,
                onAllowBackgroundChange = viewModel::setOfflineCacheAllowBackground,
                videoMode = videoMode.value,
                onVideoModeChange = { mode ->
                    viewModel.setOfflineCacheVideoMode(mode)
                    videoMode.value = mode
                },
                maxCacheBytes = maxCacheBytes,
                onMaxCacheBytesChange = viewModel::setOfflineCacheMaxBytes,
                totalBytes = totalBytes,
                deviceFreeBytes = deviceFreeBytes,
                buckets = offlineCacheBucketRows.value,
                prefetchProgress = prefetchProgress,
                deleteProgress = deleteProgress,
                onCacheFolder = { viewModel.startOfflineCachePrefetch(it.cacheFolder, it.label) },
                onDeleteFolder = { launchVm { viewModel.deleteOfflineCacheFolder(it.cacheFolder) } },
                onDeleteAll = { launchVm { viewModel.deleteAllOfflineCache() } },
                onBack = { showOfflineCache.value = false },
            )
        }
        // ── First desktop connection: shown once, when onboarding ends, after the tutorial ──
        if (showConnectedCelebration.value && mainTutorialStep.intValue < 0) {
            Dialog(onDismissRequest = { showConnectedCelebration.value = false }) {
                Column(
                    Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xFF1E1E1E)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    FirstDesktopConnectCelebrationContent(
                        desktopSignalingName = discoveredDesktop?.signalingDeviceId ?: DesktopSignalingIdStore.get(context),
                        onDismiss = { showConnectedCelebration.value = false },
                    )
                }
            }
        }
        // ── The desktop dropped this phone: register anew or restore ──
        if (deviceWasDropped) {
            // Shown for as long as the flag holds. Drawn after the sheets, it sits over them at
            // the bottom.
            Snackbar(
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                action = {
                    Row {
                        // Restore sends the deviceId remembered above and the nullable desktop
                        // URL.
                        TextButton(onClick = {
                            launchVm { viewModel.repairAndRestoreDeviceId(desktopUrl, deviceId) }
                        }) { Text("Restore") }
                        RegisterDeviceButton(viewModel)
                    }
                },
            ) {
                Text("Your Backy desktop removed this phone.")
            }
        }
        // The faces of the searched album ("more faces" in an album's search).
        if (showUniqueFaces.value) {
            // Example: search opened from Camera or from the Search tab uses "default", and search
            // opened from album "trip" uses "trip".
            val folder = searchReturnAlbum.value?.let { if (it.id == "camera") "default" else it.id } ?: "default"
            Surface(Modifier.fillMaxSize(), color = galleryBackground) {
                UniqueFacesScreen(
                    clusters = faceClusters.value,
                    isLoading = faceClustersLoading.value && faceClusters.value.isEmpty(),
                    isRefreshing = faceClustersLoading.value,
                    onRefresh = { viewModel.refreshFaceClusters(folder) },
                    canSelect = true,
                    isSelecting = uniqueFacesSelecting.value,
                    onSelectToggle = { uniqueFacesSelecting.value = !uniqueFacesSelecting.value },
                    onBackClick = { showUniqueFaces.value = false },
                    onFaceClick = { cluster ->
                        showUniqueFaces.value = false
                        viewModel.showLocalFaceMedia(folder, cluster.clusterId) { found ->
                            if (found) searchAlbumName.value = "Person"
                        }
                    },
                    showSimilarity = true,
                    onMergeFaces = viewModel::onMergeFaces,
                    onSetFaceName = viewModel::onSetFaceName,
                    similarity = selectedGlobalFaceSimilarity,
                    isCheckingSimilarity = selectedGlobalFaceSimilarityLoading,
                    onSelectedPairChanged = viewModel::onSelectedPairChanged,
                )
            }
        }
        // The people across all folders ("more faces" in the Search tab).
        if (showGlobalUniqueFaces.value) {
            Surface(Modifier.fillMaxSize(), color = galleryBackground) {
                GlobalUniqueFacesScreen(
                    clusters = globalFaceClusters.value,
                    isLoading = globalFaceClustersLoading.value,
                    hasMore = globalFaceClustersHasMore,
                    isLoadingMore = globalFaceClustersLoadingMore,
                    onLoadMore = viewModel::loadMoreGlobalFaces,
                    similarity = selectedGlobalFaceSimilarity,
                    isCheckingSimilarity = selectedGlobalFaceSimilarityLoading,
                    onSelectedPairChanged = viewModel::onSelectedPairChanged,
                    onFaceClick = { cluster ->
                        // The person's media show in the search; back comes here again.
                        showGlobalUniqueFaces.value = false
                        searchReturnToGlobalFaces.value = true
                        searchAlbumName.value = "Global person"
                        viewModel.showGlobalFaceMedia(cluster.clusterId)
                    },
                    onSetFaceName = viewModel::onSetFaceName,
                    onMergeFaces = viewModel::onMergeFaces,
                    onMergedPeopleClick = { showGlobalFaceMerges.value = true },
                    onBackClick = { showGlobalUniqueFaces.value = false },
                )
            }
        }
        // The people merged by hand, each merge undoable.
        if (showGlobalFaceMerges.value) {
            // Inside the if, so this effect leaves the composition when the screen closes and
            // loads again on every opening.
            LaunchedEffect(Unit) { viewModel.loadGlobalFaceMerges() }
            Surface(Modifier.fillMaxSize(), color = galleryBackground) {
                GlobalFaceMergesScreen(
                    merges = manualGlobalMerges,
                    isLoading = manualGlobalMergesLoading,
                    onBackClick = { showGlobalFaceMerges.value = false },
                    onRemoveMerge = viewModel::removeManualGlobalMerge,
                )
            }
        }
        // The camera tile's stats.
        if (showCameraRollStatsInfo.value) {
            CameraRollStatsInfoDialog(
                stats = cameraRollDualStats ?: CameraRollDualStats(),
                onDismiss = { showCameraRollStatsInfo.value = false },
            )
        }
        // The menu's repair (kind:filename) and the viewer's repair of one item.
        if (showRepairDialog.value) {
            // A non-null result from repairMediaByName is shown as a long toast.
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
        // The confirmation before the backed-up copies leave the phone.
        if (showFreeUpConfirm.value) {
            // Computed on each composition while the dialog is shown, from the camera roll's phone
            // items.
            val onPhone = galleryItems.filterIsInstance<GalleryItem.Local>()
            // Removes every item that getItemsToKeepForFreeUp returns. Example: 10 phone items
            // with 3 kept gives 7 items, and their fileSize values make the byte total.
            val toFree = onPhone - viewModel.getItemsToKeepForFreeUp(onPhone).toSet()
            // On confirm, onFreeUpLocal is handed the full on-phone list, not toFree.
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
        // ── The item sheet's delete, once confirmed (the sheet keeps its item until then) ──
        if (showDeleteConfirm.value) {
            // The target is read from longPressedItem when confirmed. Both buttons clear it, which
            // also closes the item sheet.
            DeleteConfirmDialog(
                onConfirm = {
                    showDeleteConfirm.value = false
                    when (val target = longPressedItem.value) {
                        is GalleryItem.Local -> trashLocal(target)
                        is GalleryItem.Remote -> launchVm {
                            // An empty string stands in for a missing desktop URL here. The helper
                            // gets selectedAlbum and the activity as well.
                            deleteOrphanAndRefresh(viewModel, target, desktopUrl.orEmpty(), selectedAlbum, context as MainActivity)
                        }
                        // With no item left, confirming only closes the dialog.
                        null -> Unit
                    }
                    longPressedItem.value = null
                },
                onDismiss = {
                    showDeleteConfirm.value = false
                    longPressedItem.value = null
                },
            )
        }
        // ── The item sheet's and the album sheet's Info ──
        infoItemTarget.value?.let { item ->
            val details by produceState<GalleryMediaInfoDetails?>(null, item) {
                // Loads again for each new item, and the dialog shows null details until the load
                // ends.
                value = loadGalleryMediaInfoDetails(context, item)
            }
            // The album name uses albumNameOf, the same lookup as the favorite and feed sheets.
            MediaInfoDialog(item, albumNameOf(item), details, onDismiss = { infoItemTarget.value = null })
        }
        memoryAlbumInfoTarget.value?.let { album ->
            AlbumInfoDialog(album, onDismiss = { memoryAlbumInfoTarget.value = null })
        }
        // ── Relay: the resume footer, and the snackbar when the relay does not list the desktop ──
        ForegroundResumeFooter(
            state = viewModel.foregroundResumeUi.collectAsState().value,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
        // Shown only while the flag holds and no desktop is found, so finding one hides it even if
        // the flag stays set.
        if (viewModel.desktopOfflineNotice.collectAsState().value && discoveredDesktop == null) {
            // Both this and the dropped-device snackbar sit at the bottom center, and this one
            // draws on top when both show.
            Snackbar(modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                Text("Your Backy desktop is offline.")
            }
        }
        // ── Onboarding's code, and the main-screen tutorial ──
        if (showPhoneCode.value) {
            // The code shown is the deviceId remembered above.
            PhoneCodeDialog(code = deviceId, onDismiss = { showPhoneCode.value = false })
        }
        // Keyed on the celebration flag, so startMainTutorial is asked again each time the
        // celebration shows or closes.
        LaunchedEffect(showConnectedCelebration.value) {
            startMainTutorial(showConnectedCelebration.value, mainMobileTourPrefs, mainTutorialStep)
        }
        // The targets are passed in this order: grid, disk, backup, play row, overflow menu,
        // free-space entry.
        if (mainTutorialStep.intValue >= 0) {
            MainGalleryTutorialOverlay(
                mainTutorialStep = mainTutorialStep,
                targets = listOf(
                    tutorialGridCoords, tutorialDiskCoords, tutorialBackupCoords, tutorialPlayRowCoords,
                    tutorialOverflowCoords, tutorialFreeSpaceMenuCoords,
                ),
                prefs = mainMobileTourPrefs,
            )
        }
        // ── About ──
        if (showAbout.value) {
            // Links open through openUrl with the context.
            AboutDialog(onOpenUrl = { openUrl(context, it) }, onDismiss = { showAbout.value = false })
        }
        // ── Developer tools (the menu shows them in dev builds) ──
        if (showDevTextDialog.value) {
            // The field and buttons are composable factories invoked in place. The send runs on
            // Dispatchers.IO in the composition scope.
            AlertDialog(
                onDismissRequest = { showDevTextDialog.value = false },
                title = { Text("Send text to desktop") },
                text = { DevTextField(devTextInput)() },
                confirmButton = {
                    DevSendTextButton(
                        onDevSendTextToDesktop = { text ->
                            scope.launch(Dispatchers.IO) { sendFileChunkText(context as MainActivity, text) }
                        },
                        devTextInput = devTextInput,
                        showDevTextDialog = showDevTextDialog,
                    )()
                },
                dismissButton = { DevDismissButton(showDevTextDialog)() },
            )
        }
        // The log is collected only while the dialog shows.
        if (showConnectionDebugDialog.value) {
            val devConnectionLog by viewModel.devConnectionLog.collectAsState()
            AlertDialog(
                onDismissRequest = { showConnectionDebugDialog.value = false },
                title = { Text("Connection debug") },
                text = {
                    Column {
                        // The phase and the desktop URL with its link kind, or "none".
                        Text("Phase: $connectionUiPhase")
                        Text("Desktop: ${discoveredDesktop?.let { "${it.url()} (${it.linkKind})" } ?: "none"}")
                        // Newest first; a pull-to-refresh fills it.
                        devConnectionLog.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                },
                confirmButton = { AlbumsScreenDebugDialogButton(showConnectionDebugDialog)() },
            )
        }
        // These are collected on every pass, since the dialog below depends on the status being
        // non-null.
        val devRelayEchoStatus by viewModel.devRelayEchoStatus.collectAsState()
        val devRelayEchoPreview by viewModel.devRelayEchoPreview.collectAsState()
        // Both closing paths set the view model's backing status flow to null, which removes the
        // dialog.
        devRelayEchoStatus?.let { status ->
            AlertDialog(
                onDismissRequest = { viewModel._devRelayEchoStatus.value = null },
                title = { Text("Relay bytes test") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(status)
                        devRelayEchoPreview?.let {
                            // The echoed bitmap shows only when a preview exists.
                            Image(it.asImageBitmap(), contentDescription = "Echoed picture", modifier = Modifier.fillMaxWidth())
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { viewModel._devRelayEchoStatus.value = null }) { Text("Close") } },
            )
        }
        if (showNetwork.value) {
            // Declared while the screen shows. Being composed later, it takes system back ahead of
            // handlers composed earlier, so back closes this screen first.
            BackHandler { showNetwork.value = false }
            Surface(Modifier.fillMaxSize(), color = galleryBackground) {
                NetworkScreen(onBackClick = { showNetwork.value = false })
            }
        }
        if (showDevSettings.value) {
            // Same back handling as the network screen.
            BackHandler { showDevSettings.value = false }
            Surface(Modifier.fillMaxSize(), color = galleryBackground) {
                DevSettingsScreen(onBackClick = { showDevSettings.value = false })
            }
        }
        // No back handler is declared here for the debug and database screens; they close through
        // their own back click.
        if (showDebug.value) {
            DebugScreen(onBackClick = { showDebug.value = false })
        }
        // Drawn last, so it covers everything else that is open.
        if (showDb.value) {
            DbScreen(onBackClick = { showDb.value = false })
        }
    }
}

/** The album id of the "All memories" feed opened as an album. */
internal const val ALL_MEMORIES_FEED_ALBUM_ID = "__all_memories_feed__"
