/*
 * Runs the full-screen media viewer: it remembers the pager, filmstrip, favorites-transition
 * animations, heart-burst and delete-dialog state, and hands them all to ImageViewerScreenContent.
 * The pager's current page drives everything else. It is reported outward, it scrolls the
 * filmstrip, and it selects the item whose shape sets the landscape flag. Upload errors flow in
 * through uploadState and out as snackbars. In the favorites album, an unfavorite launches
 * runFavoritesUnfavoriteTransition on this screen's coroutine scope. That transition animates the
 * three Animatables that the pager's graphicsLayer reads, and sets favoritesTransitionRunning,
 * which blocks pager input until the transition clears it.
 */
package com.belvavan.backyapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalWindowInfo
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.FullresFetchState
import com.belvavan.backyapp.ui.SyncState
import com.belvavan.backyapp.ui.UploadState
import kotlinx.coroutines.launch

/**
 * The full-screen viewer over [galleryItems], opened at [initialIndex]. It holds the viewer's own
 * state (pager, filmstrip, favorites slide-out, heart burst, delete confirmation) and lays it out
 * through [ImageViewerScreenContent]. The page shown is reported through [onPageChanged]; back (the
 * button or the system gesture) calls [onBackClick]; "Yes" in the delete confirmation calls
 * [onDelete] with the current item.
 */
@Composable
fun ImageViewerScreen(
    galleryItems: List<GalleryItem>,
    initialIndex: Int,
    onPageChanged: (Int) -> Unit,
    onBackClick: () -> Unit,
    onVideoLandscapeFullscreenChanged: (Boolean) -> Unit,
    currentAlbumId: String,
    isOffline: Boolean,
    discoveredDesktop: DiscoveredServer?,
    driveStatus: DriveStatus,
    onFetchDriveThumbnail: (String, String, (ByteArray?) -> Unit) -> Unit,
    fullresFetchState: Pair<String, FullresFetchState>?,
    onRequestFullresFromDrive: (String) -> Unit,
    getCachedFullres: (String) -> ByteArray?,
    backedUpFileMap: Map<Long, String>,
    deviceId: String,
    useProgressiveRemoteStills: Boolean,
    onPreheatOfflineCache: (GalleryItem.Remote) -> Unit,
    resolveRemoteDisplayUrl: (GalleryItem.Remote, String) -> String,
    uploadState: UploadState,
    syncState: SyncState,
    failedBackupIds: Set<Long>,
    isBackedUp: (GalleryItem) -> Boolean,
    onSendToDesktop: (GalleryItem) -> Unit,
    repairTarget: MutableState<GalleryItem?>,
    favoriteIds: Set<Pair<String, String>>,
    onAddFavorite: (String, String) -> Unit,
    onRemoveFavorite: (String, String) -> Unit,
    isFavoriteHeartEnabled: (String, String) -> Boolean,
    onShare: (GalleryItem) -> Unit,
    canDelete: Boolean,
    onDelete: (GalleryItem) -> Unit,
) {
    // initialIndex only seeds a newly created pager state. The page count comes from a lambda over
    // galleryItems, so it follows the list's current size.
    val pagerState = rememberPagerState(initialPage = initialIndex) { galleryItems.size }
    // The filmstrip starts at the same index as the pager, so the selected cell is in view at
    // first frame.
    val filmstripListState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Wrapped in State so the launched unfavorite coroutine can read the list after a removal
    // shrinks it, not the list it captured when it started.
    val currentGalleryItems = rememberUpdatedState(galleryItems)
    val isFavoritesAlbum = currentAlbumId == "favorites"
    // The slide offset, scale and scrim start at rest (no shift, full size, no dim). They are
    // remembered so an animation in flight survives recomposition.
    val favoritesSlideX = remember { Animatable(0f) }
    val favoritesSlideScale = remember { Animatable(1f) }
    val favoritesScrimAlpha = remember { Animatable(0f) }
    // True for the length of an unfavorite transition; while set, the content gets
    // favoritesPagerInputEnabled = false.
    val favoritesTransitionRunning = remember { mutableStateOf(false) }
    val heartBurstCounter = remember { mutableStateOf(0L) }
    // The Long in the pair lets two triggers at the same Offset still differ as values.
    val heartBurstTrigger = remember { mutableStateOf<Pair<Long, Offset>?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val currentContentIsLandscape = remember { mutableStateOf(false) }
    // The window width in pixels is read on each composition. A transition uses the width current
    // when its lambda launches.
    val slideDistancePx = LocalWindowInfo.current.containerSize.width.toFloat()
    // getOrNull gives null for an empty list or a page past the end. For example, a 3-item list
    // with currentPage 3 gives null instead of throwing.
    val currentItem = galleryItems.getOrNull(pagerState.currentPage)

    // While this screen is composed, the system back gesture goes to onBackClick instead of the
    // default back handling.
    BackHandler(onBack = onBackClick)

    // Report the page shown, and keep the filmstrip's selected cell in view.
    LaunchedEffect(pagerState) {
        // snapshotFlow emits the current page at start and then on each change, so the first page
        // is reported too.
        snapshotFlow { pagerState.currentPage }.collect { page ->
            onPageChanged(page)
            // animateScrollToItem brings the page's cell to the start of the filmstrip, within its
            // scroll range.
            filmstripListState.animateScrollToItem(page)
        }
    }

    // Landscape content is a local item wider than tall, or a remote video (a remote item carries
    // no size).
    LaunchedEffect(currentItem) {
        // A 4000×3000 local photo gives true. A square one, or one with a null width (read as 0),
        // gives false.
        currentContentIsLandscape.value = when (currentItem) {
            is GalleryItem.Local -> (currentItem.width ?: 0) > (currentItem.height ?: 0)
            is GalleryItem.Remote -> currentItem.isVideo
            // With no current item, the content is treated as not landscape.
            null -> false
        }
    }

    // An upload error is told in the viewer's snackbar.
    LaunchedEffect(uploadState) {
        // Keyed on uploadState, so the message is shown once per new state value. A later state
        // cancels the effect and the pending showSnackbar call with it.
        if (uploadState is UploadState.Error) {
            // showSnackbar suspends until the snackbar is dismissed or times out.
            snackbarHostState.showSnackbar(uploadState.message)
        }
    }

    // All remembered state is passed down. Here the content reads and writes it, for example
    // setting showDeleteConfirm or bumping heartBurstCounter.
    ImageViewerScreenContent(
        galleryItems = galleryItems,
        pagerState = pagerState,
        onVideoLandscapeFullscreenChanged = onVideoLandscapeFullscreenChanged,
        activity = LocalActivity.current,
        currentContentIsLandscape = currentContentIsLandscape,
        isOffline = isOffline,
        discoveredDesktop = discoveredDesktop,
        driveStatus = driveStatus,
        onFetchDriveThumbnail = onFetchDriveThumbnail,
        fullresFetchState = fullresFetchState,
        onRequestFullresFromDrive = onRequestFullresFromDrive,
        getCachedFullres = getCachedFullres,
        backedUpFileMap = backedUpFileMap,
        deviceId = deviceId,
        useProgressiveRemoteStills = useProgressiveRemoteStills,
        onPreheatOfflineCache = onPreheatOfflineCache,
        resolveRemoteDisplayUrl = resolveRemoteDisplayUrl,
        favoritesPagerSlideModifier = Modifier.graphicsLayer {
            // These values are read inside the graphicsLayer block, so each animation frame
            // updates the layer without recomposing this function.
            translationX = favoritesSlideX.value
            scaleX = favoritesSlideScale.value
            scaleY = favoritesSlideScale.value
        },
        favoritesPagerInputEnabled = !favoritesTransitionRunning.value,
        isFavoritesAlbum = isFavoritesAlbum,
        favoritesScrimAlpha = favoritesScrimAlpha,
        onBackClick = onBackClick,
        uploadState = uploadState,
        favoritesTransitionRunning = favoritesTransitionRunning,
        filmstripListState = filmstripListState,
        coroutineScope = coroutineScope,
        snackbarHostState = snackbarHostState,
        // The favorites album keeps the next page composed, so it is ready to slide in after an
        // unfavorite.
        favoritesBeyondViewportPageCount = if (isFavoritesAlbum) 1 else 0,
        currentAlbumId = currentAlbumId,
        favoriteIds = favoriteIds,
        onAddFavorite = onAddFavorite,
        onRemoveFavorite = onRemoveFavorite,
        isFavoriteHeartEnabled = isFavoriteHeartEnabled,
        runFavoritesUnfavoriteTransition = { folder, filename ->
            coroutineScope.launch {
                // The job runs on this screen's scope, so leaving the screen cancels a transition
                // in progress.
                runFavoritesUnfavoriteTransition(
                    pagerState = pagerState,
                    favoritesSlideX = favoritesSlideX,
                    favoritesSlideScale = favoritesSlideScale,
                    favoritesScrimAlpha = favoritesScrimAlpha,
                    onRemoveFavorite = onRemoveFavorite,
                    folder = folder,
                    filename = filename,
                    slideDistancePx = slideDistancePx,
                    favoritesTransitionRunning = favoritesTransitionRunning,
                    currentGalleryItems = currentGalleryItems,
                )
            }
        },
        onShare = onShare,
        failedBackupIds = failedBackupIds,
        syncState = syncState,
        repairTarget = repairTarget,
        onSendToDesktop = onSendToDesktop,
        canDelete = canDelete,
        heartBurstCounter = heartBurstCounter,
        heartBurstTrigger = heartBurstTrigger,
        isBackedUp = isBackedUp,
        showDeleteConfirm = showDeleteConfirm,
    )

    // The flag is raised from inside the content. Both buttons lower it again.
    if (showDeleteConfirm.value) {
        // The item is looked up when Yes is pressed, so the page shown then is deleted. If that
        // page is out of range, nothing is deleted.
        DeleteConfirmDialog(
            onConfirm = {
                showDeleteConfirm.value = false
                galleryItems.getOrNull(pagerState.currentPage)?.let(onDelete)
            },
            onDismiss = { showDeleteConfirm.value = false },
        )
    }
}
