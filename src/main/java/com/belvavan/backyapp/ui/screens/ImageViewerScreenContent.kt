/*
 * Renders a full-screen media viewer built around a horizontal pager, and picks one of two layouts
 * from the viewport shape and the orientation of the current content. When the viewport is wider
 * than tall and the content is landscape, it shows a black pager with only a back button and
 * overlays, hides the system bars and lets the sensor rotate the screen. Otherwise it stacks a top
 * bar, the pager, a thumbnail filmstrip, a bottom action bar and a snackbar host. Both layouts
 * share one PagerState, so the page index carries over when the layout switches, and the
 * filmstrip, share, backup and delete actions all read the current item from it. Several
 * caller-owned MutableStates carry results back out: repairTarget, showDeleteConfirm and the
 * heart-burst counter and trigger are written here.
 */
package com.belvavan.backyapp.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.belvavan.backyapp.R
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.FullresFetchState
import com.belvavan.backyapp.ui.SyncState
import com.belvavan.backyapp.ui.UploadState
import com.belvavan.backyapp.ui.components.HeartBurstOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless apart from the MutableStates it is handed: each decision is recomputed from the
 * parameters on every recomposition. Side effects on the Activity (requested orientation, window
 * insets) are tied to DisposableEffects, so they are undone when this leaves composition. The
 * caller keeps currentContentIsLandscape up to date; this function only reads it.
 */
@Composable
internal fun ImageViewerScreenContent(
    galleryItems: List<GalleryItem>,
    pagerState: PagerState,
    onVideoLandscapeFullscreenChanged: (Boolean) -> Unit,
    activity: Activity?,
    currentContentIsLandscape: MutableState<Boolean>,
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
    resolveRemoteDisplayUrl: (GalleryItem.Remote, resolution: String) -> String,
    favoritesPagerSlideModifier: Modifier,
    favoritesPagerInputEnabled: Boolean,
    isFavoritesAlbum: Boolean,
    favoritesScrimAlpha: Animatable<Float, AnimationVector1D>,
    onBackClick: () -> Unit,
    uploadState: UploadState,
    favoritesTransitionRunning: MutableState<Boolean>,
    filmstripListState: LazyListState,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    favoritesBeyondViewportPageCount: Int,
    currentAlbumId: String,
    favoriteIds: Set<Pair<String, String>>,
    onAddFavorite: (String, String) -> Unit,
    onRemoveFavorite: (String, String) -> Unit,
    isFavoriteHeartEnabled: (String, String) -> Boolean,
    runFavoritesUnfavoriteTransition: (String, String) -> Unit,
    onShare: (GalleryItem) -> Unit,
    failedBackupIds: Set<Long>,
    syncState: SyncState,
    repairTarget: MutableState<GalleryItem?>,
    onSendToDesktop: (GalleryItem) -> Unit,
    canDelete: Boolean,
    heartBurstCounter: MutableState<Long>,
    heartBurstTrigger: MutableState<Pair<Long, Offset>?>,
    isBackedUp: (GalleryItem) -> Boolean,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // BoxWithConstraints exposes the incoming maxWidth and maxHeight, which decide the layout
    // below.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // A strictly wider box counts as wide, so a square viewport takes the portrait layout. For
        // example, 800 x 400 dp is wide, and 400 x 400 dp is not.
        val isWideViewport = this.maxWidth > this.maxHeight
        // getOrNull yields null when currentPage is outside the list, for example when the list is
        // empty, so every later use must handle a missing item.
        val currentItem = galleryItems.getOrNull(pagerState.currentPage)

        // Both conditions are needed: landscape content on a tall screen, or portrait content on a
        // wide screen, stays in the regular layout.
        val contentLandscape = isWideViewport && currentContentIsLandscape.value
        // Keyed on the Boolean, so the callback fires once on first composition and again only
        // when the value flips, not on every recomposition.
        LaunchedEffect(contentLandscape) {
            onVideoLandscapeFullscreenChanged(contentLandscape)
        }

        // Let the sensor rotate the screen freely while a video or landscape content is shown.
        DisposableEffect(currentItem, currentContentIsLandscape.value, activity) {
            // DisposableEffect must end in an onDispose result, so the null branch returns an
            // empty one and the if/else is used as an expression.
            if (activity == null) onDispose { }
            else {
                // Videos unlock rotation even when the landscape flag is false, so a portrait
                // video can still be turned.
                if (currentItem != null && (currentItem.isVideo || currentContentIsLandscape.value)) {
                    // Runs again whenever the item, the landscape flag or the activity changes.
                    // The previous effect's onDispose runs first and resets to UNSPECIFIED before
                    // the new value is set.
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                } else {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                onDispose {
                    // Leaving the viewer hands orientation control back to the default, so the
                    // full-sensor setting does not outlive this screen.
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }

        // Hide the system bars while landscape content fills the screen.
        DisposableEffect(contentLandscape, activity) {
            // Without an activity there is no window to change, so an empty disposal is returned
            // early.
            val window = activity?.window ?: return@DisposableEffect onDispose { }
            // Passing false while in landscape lets content extend under the system bar areas;
            // true restores normal inset fitting.
            WindowCompat.setDecorFitsSystemWindows(window, !contentLandscape)
            // The controller is obtained once and captured by onDispose, so the cleanup acts on
            // the same window that was changed.
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            if (contentLandscape) {
                // In landscape, status and navigation bars are hidden together.
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // With this behavior an edge swipe shows the bars only transiently instead of
                // leaving immersive mode for good.
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                // The non-landscape branch shows the bars explicitly, which also undoes a hide
                // when contentLandscape turns false.
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
            onDispose {
                // Cleanup always restores fitting and visible bars, whatever state the effect set.
                WindowCompat.setDecorFitsSystemWindows(window, true)
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }

        // Both branches hold an ImageViewerHorizontalPager bound to the same pagerState, so
        // rotating between layouts keeps the user on the same page.
        if (contentLandscape) {
            // Children of this Box are stacked in declaration order, so later ones (scrim, back
            // button, progress overlay) are drawn over the pager.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)) {

                // Pager
                ImageViewerHorizontalPager(
                    galleryItems = galleryItems,
                    pagerState = pagerState,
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
                    allowStillImageInlineFullRes = true,
                    beyondViewportPageCount = 0,
                    onPreheatOfflineCache = onPreheatOfflineCache,
                    resolveRemoteDisplayUrl = resolveRemoteDisplayUrl,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(favoritesPagerSlideModifier),
                    pagerUserInputEnabled = favoritesPagerInputEnabled,
                    isFavoritesTransitionRunning = favoritesTransitionRunning.value,
                )

                // Dimming overlay in favorites album view
                if (isFavoritesAlbum && favoritesScrimAlpha.value > 0f) {
                    // The scrim is composed only while its alpha is above zero, so no empty
                    // overlay stays on top of the pager once the animation reaches 0.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = favoritesScrimAlpha.value))
                    )
                }

                // Back button
                IconButton(
                    onClick = onBackClick,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                ) {
                    // Declared after the scrim, so the back button is drawn over the dimming and
                    // stays fully visible.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(id = R.string.back), tint = Color.White)
                }

                // Backup progress overlay
                when (val s = uploadState) {
                    is UploadState.Uploading -> BackupProgressOverlay(progress = s.progress)
                    is UploadState.Success -> BackupProgressOverlay(progress = 1f, done = true)
                    else -> {}
                }
            }
        } else {
            // Portrait layout: a Column of top bar, pager, filmstrip, bottom bar and snackbar
            // host, all on a black background.
            Box(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                ) {
                    //region top action bar
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Back button
                        IconButton(onClick = onBackClick) {
                            // The plain back button is the only enabled control in this bar whose
                            // click does something; it calls the same onBackClick as the landscape
                            // one.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                        }

                        // The editing shortcuts below are composed with enabled = false, so they
                        // show but ignore taps.
                        Row(verticalAlignment = Alignment.Top) {
                            // Crop & Rotate
                            IconButton(
                                enabled = false,
                                onClick = {},
                            ) {
                                // Disabled, like the next two buttons.
                                Icon(Icons.Default.Crop, contentDescription = "Crop & Rotate", tint = Color.White)
                            }
                            // Adjust (Exposure, Contrast, ...)
                            IconButton(
                                enabled = false,
                                onClick = {},
                            ) {
                                Icon(Icons.Default.Tune, contentDescription = "Exposure, Contrast, ...", tint = Color.White)
                            }
                            // Set as wallpaper
                            IconButton(
                                enabled = false,
                                onClick = { },
                            ) {
                                Icon(Icons.Default.Wallpaper, contentDescription = "Set as wallpaper", tint = Color.White)
                            }
                            // More options
                            IconButton(
                                onClick = {},
                            ) {
                                // This button is enabled but its onClick is empty, so a tap has no
                                // effect.
                                Icon(Icons.Default.MoreVert, contentDescription = "More options", tint = Color.White)
                            }
                        }
                    }
                    //endregion

                    //region media content
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    ) {
                        // Unlike the landscape pager, this one passes false for inline
                        // full-resolution stills and takes its beyond-viewport page count from the
                        // caller instead of 0.
                        ImageViewerHorizontalPager(
                            galleryItems = galleryItems,
                            pagerState = pagerState,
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
                            allowStillImageInlineFullRes = false,
                            beyondViewportPageCount = favoritesBeyondViewportPageCount,
                            onPreheatOfflineCache = onPreheatOfflineCache,
                            resolveRemoteDisplayUrl = resolveRemoteDisplayUrl,
                            modifier = Modifier
                                .fillMaxSize()
                                .then(favoritesPagerSlideModifier),
                            pagerUserInputEnabled = favoritesPagerInputEnabled,
                            isFavoritesTransitionRunning = favoritesTransitionRunning.value,
                        )
                        // Dimming overlay in favorites album view
                        if (isFavoritesAlbum && favoritesScrimAlpha.value > 0f) {
                            // Same conditional scrim as in the landscape layout, limited here to
                            // the media area so the bars and filmstrip are not dimmed.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.Black.copy(alpha = favoritesScrimAlpha.value))
                            )
                        }

                        // Backup progress overlay
                        when (val s = uploadState) {
                            is UploadState.Uploading -> {
                                // Shown only over the media area in this layout; Success again
                                // maps to progress 1f with done set.
                                BackupProgressOverlay(
                                    progress = s.progress,
                                )
                            }

                            is UploadState.Success -> {
                                BackupProgressOverlay(
                                    progress = 1f,
                                    done = true,
                                )
                            }

                            else -> {}
                        }
                    }
                    // endregion

                    // region filmstrip
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        state = filmstripListState,
                    ) {
                        // One thumbnail per gallery item, addressed by index. isSelected is
                        // recomputed from pagerState.currentPage, so the highlight follows swipes
                        // in the pager. animateScrollToPage is a suspend function, so a tap
                        // launches it in the caller's coroutineScope.
                        items(galleryItems.size) { index ->
                            FilmstripThumbnail(
                                item = galleryItems[index],
                                isSelected = index == pagerState.currentPage,
                                driveStatus = driveStatus,
                                isOffline = isOffline,
                                onFetchDriveThumbnail = onFetchDriveThumbnail,
                                resolveRemoteDisplayUrl = resolveRemoteDisplayUrl,
                                onClick = {
                                    coroutineScope.launch { pagerState.animateScrollToPage(index) }
                                },
                            )
                        }
                    }
                    // endregion

                    // region bottom action bar
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Black)
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Favorite/Unfavorite button
                        FavoriteHeartButton(
                            galleryItems = galleryItems,
                            pagerState = pagerState,
                            currentAlbumId = currentAlbumId,
                            backedUpFileMap = backedUpFileMap,
                            favoriteIds = favoriteIds,
                            onAddFavorite = onAddFavorite,
                            onRemoveFavorite = onRemoveFavorite,
                            isFavoriteHeartEnabled = isFavoriteHeartEnabled,
                            onUnfavoriteTransition = if (isFavoritesAlbum) runFavoritesUnfavoriteTransition else null,
                            onFavoriteHeartBurst = { center ->
                                heartBurstCounter.value = heartBurstCounter.value + 1
                                heartBurstTrigger.value =
                                    heartBurstCounter.value to center
                            },
                            favoritesTransitionRunning = favoritesTransitionRunning.value,
                        )

                        // Edit
                        IconButton(
                            enabled = false,
                            onClick = {},
                        ) {
                            // Edit and Details are composed disabled.
                            Icon(Icons.Default.Edit, contentDescription = "Edit", tint = Color.White)
                        }
                        // Details
                        IconButton(
                            enabled = false,
                            onClick = {},
                        ) {
                            Icon(Icons.Default.Info, contentDescription = "Details", tint = Color.White)
                        }

                        // Share
                        IconButton(
                            onClick = {
                                val currentItem = galleryItems.getOrNull(pagerState.currentPage)
                                currentItem?.let { onShare(it) }
                            }
                        ) {
                            // The share click reads the current page at tap time rather than at
                            // composition time, so it shares whatever page is showing when tapped,
                            // and does nothing if there is none.
                            Icon(Icons.Default.Share, contentDescription = stringResource(id = R.string.share), tint = Color.White)
                        }
                        // Recomputed here for the backup button below; it uses the same getOrNull
                        // lookup as the outer currentItem.
                        val currentItem = galleryItems.getOrNull(pagerState.currentPage)
                        // With no current item the media counts as not backed up.
                        val isCurrentMediaBackedUp = currentItem?.let { isBackedUp(it) } ?: false
                        val isRemote = currentItem is GalleryItem.Remote
                        // The is-check smart-casts currentItem, so .id is the Local item's id
                        // looked up in failedBackupIds.
                        val isLocalBackupFailed = currentItem is GalleryItem.Local && failedBackupIds.contains(currentItem.id)
                        // Only the Syncing state blocks sending to the desktop; every other sync
                        // state allows it.
                        val isSyncing = syncState is SyncState.Syncing

                        // Enabled only when no upload is running and there is an item, and then
                        // either the item has a backup-related action or a desktop is discovered
                        // and no sync is running. For example, a Local item that is not backed up
                        // and not failed, with a desktop found and Syncing active, gives a
                        // disabled button. The same item while not syncing gives an enabled button
                        // that sends to the desktop.
                        IconButton(
                            enabled = !(uploadState is UploadState.Uploading) &&
                                    currentItem != null &&
                                    (isRemote || isCurrentMediaBackedUp || isLocalBackupFailed || (discoveredDesktop != null && !isSyncing)),
                            onClick = {
                                when {
                                    // Remote, backed-up and failed-backup items all share one
                                    // action: the item is written into repairTarget for the caller
                                    // to observe.
                                    isRemote || isCurrentMediaBackedUp || isLocalBackupFailed -> {
                                        repairTarget.value = currentItem
                                    }
                                    isSyncing -> {
                                        // No-op
                                    }
                                    else -> {
                                        // The lambda captures a nullable value, so it is checked
                                        // again even though the enabled rule already requires an
                                        // item.
                                        if (currentItem != null) {
                                            onSendToDesktop(currentItem)
                                        }
                                    }
                                }
                            }
                        ) {
                            // The icon follows the same priority as the click: a remote item shows
                            // Restore even if it also counts as backed up, and the upload icon
                            // appears only when none of the three flags is set.
                            when {
                                isRemote -> Icon(Icons.Default.History, contentDescription = "Restore", tint = Color.White)
                                isCurrentMediaBackedUp -> Icon(Icons.Default.Shield, contentDescription = "View backup", tint = Color.White)
                                isLocalBackupFailed -> Icon(Icons.Default.History, contentDescription = "Repair local backup", tint = Color.White)
                                else -> Icon(Icons.Default.CloudUpload, contentDescription = stringResource(id = R.string.send_to_desktop), tint = Color.White)
                            }
                        }

                        // Delete: remote items need a reachable desktop
                        if (canDelete) {
                            // Delete is composed only when canDelete is true. A Local item can
                            // always be deleted; a Remote item needs the device online and a
                            // discovered desktop. For example, a Remote item while offline gives a
                            // disabled button.
                            val isRemoteItem = galleryItems.getOrNull(pagerState.currentPage) is GalleryItem.Remote
                            val canReachDesktop = !isOffline && discoveredDesktop != null
                            IconButton(
                                enabled = !isRemoteItem || canReachDesktop,
                                onClick = { showDeleteConfirm.value = true }
                            ) {
                                // The two branches differ only in contentDescription, telling
                                // accessibility users whether the delete targets Drive or the
                                // device.
                                if (isRemoteItem) {
                                    Icon(
                                        Icons.Default.Delete,
                                        contentDescription = "Delete from Drive",
                                        tint = Color.White
                                    )
                                } else {
                                    Icon(
                                        Icons.Default.Delete,
                                        contentDescription = "Delete from device",
                                        tint = Color.White
                                    )
                                }
                            }
                        }
                    }
                    // endregion

                    // snack bar host
                    SnackbarHost(
                        hostState = snackbarHostState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                    ) { data ->
                        Snackbar(
                            snackbarData = data,
                        )
                    }
                }
            }
        }

        // Composed last in the BoxWithConstraints, so the burst draws above both layouts. The pair
        // holds a burst id and a position, and the heart callback raises the counter before
        // storing the pair, so each tap produces a new id.
        heartBurstTrigger.value?.let { (burstId, localCenter) ->
            key(burstId) {
                HeartBurstOverlay(
                    position = localCenter,
                    onAnimationComplete = { heartBurstTrigger.value = null },
                )
            }
        }
    }
}
