/*
 * Builds the main screen from parameters and some local state. It derives the Albums page's folder
 * tree, search results, inline photos and per-folder totals from memoryFolders and readOnlyAlbums,
 * caching each map with remember keyed on its inputs. It then runs effects for page changes,
 * onboarding, tutorial steps, stale folder ids and loading galleries, and wires system back to the
 * folder's parent. On screen, the background image lies under a column with the top bar or search
 * field, the banners, and a pull-to-refresh pager, and the bottom nav floats above them. Several
 * MutableStates, including the selected folder and the search flag, are written here by effects,
 * by back presses and by openMemoryFolder, as well as by the code that passes them in.
 */
package com.belvavan.backyapp.ui.screens

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.data.OfflineCacheCameraRollOrphanCoverage
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.CameraRollDualStats
import com.belvavan.backyapp.ui.ConnectionQualityInfo
import com.belvavan.backyapp.ui.ConnectionUiPhase
import com.belvavan.backyapp.ui.DiskSpace
import com.belvavan.backyapp.ui.MemorySemanticFolder
import com.belvavan.backyapp.ui.RelayLinkSpeed
import com.belvavan.backyapp.ui.components.GalleryBottomNavTab
import com.belvavan.backyapp.ui.theme.galleryBackground
import java.io.File
import kotlinx.coroutines.launch

/** Columns of the Albums page grid. */
private const val MEMORIES_GRID_COLUMNS = 3

/**
 * The main screen: top bar with the overflow menu (or the memories search field while that search
 * is open), the app-level banners and gauges, the pager with Feed, Pictures, Albums and Favorites
 * (after an onboarding page while [showOnboarding]), and the bottom navigation over the pager.
 *
 * Pager, menu, scroll and bottom-nav selection state live here; navigation state shared with the
 * rest of the app comes in as MutableStates, actions as callbacks. The screen must stay composed
 * under the screens opened from it, or the feed and grid scroll positions start over.
 *
 * The Albums page shows the level of [selectedMemoryFolderId] (null: the root, where the albums
 * that no memory folder holds are listed too); inside a folder its albums' photos are shown inline
 * instead of album tiles. While the memories search has a query, folders and albums whose title
 * contains it are listed from every level; system back goes up one folder.
 *
 * The picture set as app background ([appBackgroundImageSource], a file path) shows behind the
 * pages; pulling the pages down refreshes the link to the desktop ([onRefresh]).
 */
@Composable
internal fun AlbumsScreen(
    // Onboarding and tutorial
    showOnboarding: Boolean,
    onEmailInstallLink: () -> Unit,
    onShowCode: () -> Unit,
    mainMobileTourPrefs: SharedPreferences,
    showConnectedCelebration: MutableState<Boolean>,
    mainTutorialStep: MutableIntState,
    tutorialOverflowCoords: MutableState<LayoutCoordinates?>,
    tutorialFreeSpaceMenuCoords: MutableState<LayoutCoordinates?>,
    tutorialDiskCoords: MutableState<LayoutCoordinates?>,
    tutorialBackupCoords: MutableState<LayoutCoordinates?>,
    tutorialPlayRowCoords: MutableState<LayoutCoordinates?>,
    tutorialGridCoords: MutableState<LayoutCoordinates?>,
    // Top bar and overflow menu
    driveStatus: DriveStatus,
    onDriveLoginClick: () -> Unit,
    connectionUiPhase: ConnectionUiPhase,
    relayThroughputVisible: Boolean,
    relayLinkSpeed: RelayLinkSpeed,
    connectionQualityInfo: ConnectionQualityInfo?,
    discoveredDesktop: DiscoveredServer?,
    offlineCacheEnabled: Boolean,
    onFreeUpSpaceClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onAboutClick: () -> Unit,
    onDebugClick: () -> Unit,
    onDevSettingsClick: () -> Unit,
    onDbClick: () -> Unit,
    onNetworkClick: () -> Unit,
    onDevPingDesktop: () -> Unit,
    onDevRelayBytesTest: () -> Unit,
    repairInput: MutableState<String>,
    showRepairDialog: MutableState<Boolean>,
    showConnectionDebugDialog: MutableState<Boolean>,
    devTextInput: MutableState<String>,
    showDevTextDialog: MutableState<Boolean>,
    // Banners and gauges
    offlineCachePrefetchActiveBanner: String?,
    offlineCachePrefetchCompleteBanner: String?,
    onOpenOfflineCache: () -> Unit,
    onDismissOfflineCachePrefetchActive: () -> Unit,
    onDismissOfflineCachePrefetchComplete: () -> Unit,
    canFreeUp: Boolean,
    freeUpSpaceBatchSizeBytes: Long,
    showCleanupPopup: Boolean,
    diskSpace: DiskSpace?,
    backupProgress: Pair<Int, Int>,
    notBackedUpBytes: Long,
    batchBackupRunning: Boolean,
    onBatchBackupToggle: () -> Unit,
    // Pictures page
    essentialAlbums: List<Album>,
    cameraRollDualStats: CameraRollDualStats,
    coverUri: String,
    offlineCacheCameraRollOrphanCoverage: OfflineCacheCameraRollOrphanCoverage,
    showCameraRollStatsInfo: MutableState<Boolean>,
    onAlbumClick: (Album) -> Unit,
    // Albums page
    memoryFolders: List<MemorySemanticFolder>,
    readOnlyAlbums: List<Album>,
    memoryHierarchyRefreshing: Boolean,
    folderCoverUris: Map<String, String>,
    folderPreviewUris: Map<String, List<String>>,
    folderGalleryItems: Map<String, List<GalleryItem>>,
    offlineCacheThumbCountsByFolder: Map<String, Int>,
    offlineCachePlayableVideoCountsByFolder: Map<String, Int>,
    selectedMemoryFolderId: MutableState<String?>,
    memoriesSearchActive: MutableState<Boolean>,
    memoriesSearchQuery: MutableState<String>,
    memoryFolderSheetTarget: MutableState<MemorySemanticFolder?>,
    memoryAlbumMenuTarget: MutableState<Album?>,
    onEnsureMemoryAlbumGallery: (String) -> Unit,
    onOpenMemoryInlinePhoto: (Album, Int, String?) -> Unit,
    // Favorites page
    favoritesGalleryItems: List<GalleryItem>,
    favoritesLoading: Boolean,
    scrollToFavoriteIndex: Int?,
    onScrollToFavoriteDone: () -> Unit,
    onGetFavoriteImageSource: (GalleryItem.Remote) -> String,
    onFavoriteItemClick: (Int) -> Unit,
    showFavoriteInfoItem: MutableState<GalleryItem?>,
    onLoadFavorites: (Boolean) -> Unit,
    // Feed page
    allMemoriesFeedItems: List<GalleryItem>,
    allMemoriesFeedTotalCount: Int,
    onLoadAllMemoriesFeed: (Boolean) -> Unit,
    onLoadMoreAllMemoriesFeed: () -> Unit,
    onOpenAllMemoriesFeedItem: (GalleryItem) -> Unit,
    feedLongPressTarget: MutableState<GalleryItem?>,
    // Bottom navigation
    onTextSearchClick: () -> Unit,
    appBackgroundImageSource: String?,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
) {
    // This scope belongs to the composition. Its coroutines, such as the grid scroll in
    // openMemoryFolder, are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The onboarding page takes index 0 and shifts every other page up by one, so there are five
    // pages (0 to 4) with onboarding and four (0 to 3) without.
    val pageCount = if (showOnboarding) 5 else 4
    // Opens on Pictures, or on the onboarding page while it shows.
    val pagerState = rememberPagerState(initialPage = if (showOnboarding) 0 else 1) { pageCount }
    // The Albums page index: 3 with onboarding and 2 without. It is compared with the pager's
    // current page below.
    val memoriesPage = if (showOnboarding) 3 else 2
    // True only while onboarding shows and its page is current. It hides the banners and the
    // bottom nav.
    val isOnboardingGetStarted = showOnboarding && pagerState.currentPage == 0
    // Plain remember, so the menu closes if the activity is recreated. The tutorial effect below
    // also writes this value.
    val menuExpanded = remember { mutableStateOf(false) }
    // rememberSaveable, so once the badge is turned off it stays off across activity recreation.
    // It starts as true.
    val showFreeUpBadge = rememberSaveable { mutableStateOf(true) }
    // Starts on the Pictures tab, which matches the pager's first page when there is no
    // onboarding. The page-settle effect keeps it in step afterwards.
    val bottomNavSelectedIndex = remember { mutableIntStateOf(GalleryBottomNavTab.Pictures.index) }
    // Both scroll states are kept above the pager, so leaving a page and coming back restores its
    // position even if the page's own composition was dropped.
    val feedListState = rememberLazyListState()
    val memoriesGridState = rememberLazyGridState()
    // The search field below attaches to this requester, and the effect keyed on
    // memoriesSearchActive asks it for focus.
    val searchFocusRequester = remember { FocusRequester() }
    // Not keyed, so this keeps the first showOnboarding value unless the code it is passed to
    // writes it.
    val prevShowOnboarding = remember { mutableStateOf(showOnboarding) }
    // The connection is rebuilt whenever onboarding, the pager state or the scope changes, because
    // it holds all three. It is attached as the pager's nested-scroll connection.
    val swipeUpToFeedConnection = remember(showOnboarding, pagerState, scope) {
        SwipeUpToFeedConnection(showOnboarding, pagerState, scope)
    }

    // Albums page: the level shown, the search and what both select.
    val memorySearchQuery = memoriesSearchQuery.value.trim()
        .takeIf { memoriesSearchActive.value && it.isNotEmpty() }
    // While a query is active the folder selection is ignored, not cleared, so emptying the query
    // brings back the folder that was open.
    val effectiveSelectedMemoryFolderId = selectedMemoryFolderId.value.takeIf { memorySearchQuery == null }
    // The remember keys are compared by equality, so these maps are rebuilt only when the incoming
    // list changes.
    val foldersById = remember(memoryFolders) { memoryFolders.associateBy { it.id } }
    // This is null when nothing is selected or when the id matches no known folder.
    val selectedMemoryFolder = effectiveSelectedMemoryFolderId?.let { foldersById[it] }
    val albumsById = remember(readOnlyAlbums) { readOnlyAlbums.associateBy { it.id } }
    // Folders whose parent is unknown are listed at the root with the parentless ones.
    val childFoldersByParentId = remember(memoryFolders, foldersById) {
        // A parentId is kept only if it names a known folder; otherwise the key is null. For
        // example, a folder whose parentId is "x", with no folder "x", is grouped under null and
        // listed at the root.
        memoryFolders.groupBy { folder -> folder.parentId?.takeIf { it in foldersById } }
    }
    // Maps each folder to the album ids held by it and by every folder nested below it.
    val albumIdsByMemoryFolderId = remember(memoryFolders, childFoldersByParentId) {
        memoryFolders.associate { folder -> folder.id to albumIdsUnder(folder, childFoldersByParentId) }
    }
    // Counts distinct ids across nested folders, including ids that readOnlyAlbums doesn't
    // contain.
    val subAlbumsCountByFolderId = remember(albumIdsByMemoryFolderId) {
        albumIdsByMemoryFolderId.mapValues { (_, ids) -> ids.size }
    }
    // Holds (images, videos, bytes) summed over the ids that resolve to an album; unknown ids are
    // skipped. For example, with ids a, b and c, where a is (10, 2, 100), b is (5, 0, 50) and c is
    // unknown, the result is (15, 2, 150).
    val aggregateStatsByFolderId = remember(albumIdsByMemoryFolderId, albumsById) {
        albumIdsByMemoryFolderId.mapValues { (_, ids) ->
            val albums = ids.mapNotNull { albumsById[it] }
            Triple(albums.sumOf { it.imageCount }, albums.sumOf { it.videoCount }, albums.sumOf { it.sizeBytes })
        }
    }
    // A search matches folder titles at every level, ignoring case. Without a query, this lists
    // the open folder's children, or the null-keyed root group when no folder is open.
    val displayedMemoryFoldersForGrid = if (memorySearchQuery != null) {
        memoryFolders.filter { it.title.contains(memorySearchQuery, ignoreCase = true) }
    } else {
        childFoldersByParentId[selectedMemoryFolder?.id].orEmpty()
    }
    // The result goes to the page as readOnlyAlbums, so the page only ever sees this level or the
    // search result.
    val displayedAlbums = when {
        memorySearchQuery != null -> readOnlyAlbums.filter { it.name.contains(memorySearchQuery, ignoreCase = true) }
        // Only the folder's own albums, not its descendants', in the order of its albumIds; ids
        // with no album are dropped.
        selectedMemoryFolder != null -> selectedMemoryFolder.albumIds.mapNotNull { albumsById[it] }
        else -> {
            // At the root, the list shows albums that no folder holds. A HashSet keeps each
            // membership check constant-time.
            val inAFolder = memoryFolders.flatMapTo(HashSet()) { it.albumIds }
            readOnlyAlbums.filter { it.id !in inAFolder }
        }
    }
    // During a search selectedMemoryFolder is null, so inline photos never show while searching.
    val showInlinePhotosSection = selectedMemoryFolder != null && displayedAlbums.isNotEmpty()
    // Photos follow the album order, then the item order within each album. Items that are not
    // GalleryItem.Remote are dropped but still advance the index. For example, in a list of three
    // whose middle item isn't Remote, the kept items get 0 and 2.
    val inlinePhotos = if (showInlinePhotosSection) {
        displayedAlbums.flatMap { album ->
            // The index is the item's position in its album, where the viewer opens it.
            folderGalleryItems[album.id].orEmpty().mapIndexedNotNull { index, item ->
                (item as? GalleryItem.Remote)?.let { MemoryInlinePhoto(album, it, index) }
            }
        }
    } else {
        // This is a fresh empty list whenever the section is hidden.
        emptyList()
    }
    // Loading lasts while any displayed album has no entry in folderGalleryItems. An entry that
    // holds an empty list counts as loaded.
    val inlinePhotosLoading = showInlinePhotosSection && displayedAlbums.any { it.id !in folderGalleryItems }
    val memoryFolderPathLabel = memoryFolderPath(selectedMemoryFolder, foldersById)
    // The new level replaces the grid's contents, so the scroll resets to the top. The scroll is
    // launched in the screen scope.
    val openMemoryFolder: (MemorySemanticFolder) -> Unit = { folder ->
        selectedMemoryFolderId.value = folder.id
        scope.launch { memoriesGridState.scrollToItem(0) }
    }

    // The page-settle effect is keyed only on pagerState and showOnboarding. These wrappers let it
    // call the latest loaders without restarting.
    val currentOnLoadFavorites by rememberUpdatedState(onLoadFavorites)
    val currentOnLoadAllMemoriesFeed by rememberUpdatedState(onLoadAllMemoriesFeed)
    // Each settled page: highlight its tab, leave the memories search and folder when it is not
    // the Albums page, and load the feed or favorites when it shows them.
    LaunchedEffect(pagerState, showOnboarding) {
        // Keying on showOnboarding restarts the collection when the page layout shifts, so the
        // memoriesPage captured in this lambda always matches the current layout.
        collectAlbumsPage(pagerState) { page ->
            syncBottomNavIndex(pagerState, showOnboarding, bottomNavSelectedIndex)
            clearMemoriesSearch(page == memoriesPage, memoriesSearchActive, selectedMemoryFolderId)
            loadPageFeeds(pagerState, showOnboarding, currentOnLoadFavorites, currentOnLoadAllMemoriesFeed)
        }
    }
    // Runs again each time showOnboarding flips, and gets the remembered earlier value alongside
    // the current one.
    LaunchedEffect(showOnboarding) {
        runMobileTourOnboarding(showOnboarding, pagerState, mainMobileTourPrefs, prevShowOnboarding, showConnectedCelebration)
    }
    // Runs on every step change. Every step other than 5 sets menuExpanded to false, which also
    // closes a menu the user opened themselves.
    LaunchedEffect(mainTutorialStep.intValue) {
        scrollToTutorialPage(pagerState, mainTutorialStep)
        // Step 5 spotlights the menu's free-up row: the menu opens for it and closes after it.
        menuExpanded.value = mainTutorialStep.intValue == 5
    }
    // Keyed on the folder list as well, so the check repeats when a refresh changes the folders
    // while one is open.
    LaunchedEffect(effectiveSelectedMemoryFolderId, memoryFolders) {
        clearSelectedMemoryFolderIfMissing(effectiveSelectedMemoryFolderId, memoryFolders, selectedMemoryFolderId)
    }
    // Runs again when the section appears or disappears, and whenever the displayed album list
    // changes.
    LaunchedEffect(showInlinePhotosSection, displayedAlbums) {
        ensureMemoryAlbumGalleries(showInlinePhotosSection, displayedAlbums, onEnsureMemoryAlbumGallery)
    }
    BackHandler(enabled = selectedMemoryFolder != null && pagerState.currentPage == memoriesPage) {
        selectedMemoryFolderId.value = selectedMemoryFolder?.parentId?.takeIf { it in foldersById }
    }
    // Only opening the search requests focus; closing it does nothing here.
    LaunchedEffect(memoriesSearchActive.value) {
        if (memoriesSearchActive.value) searchFocusRequester.requestFocus()
    }

    // The galleryBackground fill lies under the image and shows when no background is set and
    // wherever the image hasn't been drawn.
    Box(modifier = Modifier.fillMaxSize().background(galleryBackground)) {
        // The source is read as a local file path and cropped to fill the screen.
        appBackgroundImageSource?.let {
            AsyncImage(
                model = File(it),
                contentDescription = "App background",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The status-bar padding applies to the column only, so the background image still runs
        // under the status bar.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // The top bar and the search field sit in the same place and swap in and out with
            // memoriesSearchActive.
            AnimatedVisibility(visible = !memoriesSearchActive.value) {
                // The constructed content object is invoked with the AnimatedVisibilityScope
                // receiver of this block.
                AlbumsScreenTopBarContent(
                    driveStatus = driveStatus,
                    onDriveLoginClick = onDriveLoginClick,
                    connectionUiPhase = connectionUiPhase,
                    relayThroughputVisible = relayThroughputVisible,
                    relayLinkSpeed = relayLinkSpeed,
                    connectionQualityInfo = connectionQualityInfo,
                    discoveredDesktop = discoveredDesktop,
                    offlineCacheEnabled = offlineCacheEnabled,
                    isOnboardingGetStarted = isOnboardingGetStarted,
                    tutorialOverflowCoords = tutorialOverflowCoords,
                    menuExpanded = menuExpanded,
                    mainTutorialStep = mainTutorialStep,
                    onFreeUpSpaceClick = onFreeUpSpaceClick,
                    onSettingsClick = onSettingsClick,
                    onAboutClick = onAboutClick,
                    onDebugClick = onDebugClick,
                    onDevSettingsClick = onDevSettingsClick,
                    onDbClick = onDbClick,
                    onNetworkClick = onNetworkClick,
                    onDevPingDesktop = onDevPingDesktop,
                    onDevRelayBytesTest = onDevRelayBytesTest,
                    tutorialFreeSpaceMenuCoords = tutorialFreeSpaceMenuCoords,
                    repairInput = repairInput,
                    showRepairDialog = showRepairDialog,
                    showConnectionDebugDialog = showConnectionDebugDialog,
                    devTextInput = devTextInput,
                    showDevTextDialog = showDevTextDialog,
                )(this)
            }
            AnimatedVisibility(visible = memoriesSearchActive.value) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    MemoriesSearchField(searchFocusRequester, memoriesSearchQuery, memoriesSearchActive)
                }
            }
            // Nothing to back up or report on the onboarding page itself.
            AnimatedVisibility(visible = !isOnboardingGetStarted) {
                // The content object is built first, and Content() is then called with it as the
                // receiver.
                val animatedContent = AlbumsScreenAnimatedContent(
                    offlineCachePrefetchActiveBanner = offlineCachePrefetchActiveBanner,
                    offlineCachePrefetchCompleteBanner = offlineCachePrefetchCompleteBanner,
                    canFreeUp = canFreeUp,
                    freeUpSpaceBatchSizeBytes = freeUpSpaceBatchSizeBytes,
                    showCleanupPopup = showCleanupPopup,
                    diskSpace = diskSpace,
                    backupProgress = backupProgress,
                    notBackedUpBytes = notBackedUpBytes,
                    batchBackupRunning = batchBackupRunning,
                    onBatchBackupToggle = onBatchBackupToggle,
                    discoveredDesktop = discoveredDesktop,
                    onFreeUpSpaceClick = onFreeUpSpaceClick,
                    onOpenOfflineCache = onOpenOfflineCache,
                    onDismissOfflineCachePrefetchActive = onDismissOfflineCachePrefetchActive,
                    onDismissOfflineCachePrefetchComplete = onDismissOfflineCachePrefetchComplete,
                    showFreeUpBadge = showFreeUpBadge,
                    tutorialDiskCoords = tutorialDiskCoords,
                    tutorialBackupCoords = tutorialBackupCoords,
                    tutorialPlayRowCoords = tutorialPlayRowCoords,
                )
                with(animatedContent) { Content() }
            }
            // weight(1f) gives the pager whatever height the bar and banners leave. A pull calls
            // onRefresh, and the spinner follows isRefreshing.
            PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
                // The pager passes its current page index, so AlbumsScreenPageContent picks what
                // to draw from page and showOnboarding.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize().nestedScroll(swipeUpToFeedConnection),
                ) { page ->
                    AlbumsScreenPageContent(
                        page = page,
                        showOnboarding = showOnboarding,
                        onEmailInstallLink = onEmailInstallLink,
                        onShowCode = onShowCode,
                        essentialAlbums = essentialAlbums,
                        cameraRollDualStats = cameraRollDualStats,
                        coverUri = coverUri,
                        folderCoverUris = folderCoverUris,
                        offlineCacheEnabled = offlineCacheEnabled,
                        offlineCacheCameraRollOrphanCoverage = offlineCacheCameraRollOrphanCoverage,
                        onAlbumClick = onAlbumClick,
                        memoryHierarchyRefreshing = memoryHierarchyRefreshing,
                        selectedMemoryFolder = selectedMemoryFolder,
                        readOnlyAlbums = displayedAlbums,
                        memoryFolders = memoryFolders,
                        favoritesGalleryItems = favoritesGalleryItems,
                        scrollToFavoriteIndex = scrollToFavoriteIndex,
                        onScrollToFavoriteDone = onScrollToFavoriteDone,
                        favoritesLoading = favoritesLoading,
                        onGetFavoriteImageSource = onGetFavoriteImageSource,
                        onFavoriteItemClick = onFavoriteItemClick,
                        allMemoriesFeedItems = allMemoriesFeedItems,
                        allMemoriesFeedTotalCount = allMemoriesFeedTotalCount,
                        feedListState = feedListState,
                        onLoadMoreAllMemoriesFeed = onLoadMoreAllMemoriesFeed,
                        tutorialGridCoords = tutorialGridCoords,
                        showCameraRollStatsInfo = showCameraRollStatsInfo,
                        memorySearchQuery = memorySearchQuery,
                        memoryFolderPathLabel = memoryFolderPathLabel,
                        memoriesGridColumns = MEMORIES_GRID_COLUMNS,
                        memoriesGridState = memoriesGridState,
                        displayedMemoryFoldersForGrid = displayedMemoryFoldersForGrid,
                        folderPreviewUris = folderPreviewUris,
                        albumsById = albumsById,
                        albumIdsByMemoryFolderId = albumIdsByMemoryFolderId,
                        offlineCacheThumbCountsByFolder = offlineCacheThumbCountsByFolder,
                        offlineCachePlayableVideoCountsByFolder = offlineCachePlayableVideoCountsByFolder,
                        subAlbumsCountByFolderId = subAlbumsCountByFolderId,
                        aggregateStatsByFolderId = aggregateStatsByFolderId,
                        openMemoryFolder = openMemoryFolder,
                        inlinePhotos = inlinePhotos,
                        onOpenMemoryInlinePhoto = onOpenMemoryInlinePhoto,
                        effectiveSelectedMemoryFolderId = effectiveSelectedMemoryFolderId,
                        inlinePhotosLoading = inlinePhotosLoading,
                        showInlinePhotosSection = showInlinePhotosSection,
                        memoryFolderSheetTarget = memoryFolderSheetTarget,
                        memoryAlbumMenuTarget = memoryAlbumMenuTarget,
                        showFavoriteInfoItem = showFavoriteInfoItem,
                        onOpenAllMemoriesFeedItem = onOpenAllMemoriesFeedItem,
                        scope = scope,
                        feedLongPressTarget = feedLongPressTarget,
                    )
                }
            }
        }
        // The onboarding page has no tab.
        AnimatedVisibility(
            visible = !isOnboardingGetStarted,
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            // Gets the pager state and the scope so it can move pages, plus the search flag and
            // the shared tab index.
            AlbumsScreenBottomNavContent(
                showOnboarding = showOnboarding,
                scope = scope,
                pagerState = pagerState,
                onTextSearchClick = onTextSearchClick,
                bottomNavSelectedIndex = bottomNavSelectedIndex,
                memoriesSearchActive = memoriesSearchActive,
            )
        }
    }
}

/** Album ids of [folder] and of all folders below it, each folder counted once. */
private fun albumIdsUnder(
    folder: MemorySemanticFolder,
    childFoldersByParentId: Map<String?, List<MemorySemanticFolder>>,
): Set<String> {
    // LinkedHashSet keeps ids in first-seen order, with a folder's own ids before its children's,
    // and keeps an id shared by several folders only once.
    val ids = LinkedHashSet<String>()
    // Parent links can form a cycle, such as A under B and B under A. Without this set, walk would
    // recurse without end.
    val visited = mutableSetOf<String>()
    fun walk(current: MemorySemanticFolder) {
        // add returns false for a folder already seen, which ends that branch.
        if (!visited.add(current.id)) return
        ids += current.albumIds
        // Children are walked depth-first, in the order the grouping map lists them.
        childFoldersByParentId[current.id].orEmpty().forEach { walk(it) }
    }
    walk(folder)
    return ids
}

/** Breadcrumb of the Albums page: "Albums" then each folder down to [selected], " / " between. */
private fun memoryFolderPath(
    selected: MemorySemanticFolder?,
    foldersById: Map<String, MemorySemanticFolder>,
): String {
    // The walk goes from the leaf up, so each title is added at the front to end up with the root
    // first.
    val titles = ArrayDeque<String>()
    val visited = mutableSetOf<String>()
    var current = selected
    // Stops at a folder without a known parent, or on a repeated id in a cycle. For example,
    // "Italy" under "Trips" gives "Albums / Trips / Italy", and null gives just "Albums".
    while (current != null && visited.add(current.id)) {
        titles.addFirst(current.title)
        current = current.parentId?.let { foldersById[it] }
    }
    return (listOf("Albums") + titles).joinToString(" / ")
}
