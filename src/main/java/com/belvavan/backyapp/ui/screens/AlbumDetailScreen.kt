/*
 * Builds the album detail screen by passing nearly all its parameters straight into
 * AlbumDetailScreenContent and invoking it inside a full-size Box. It adds three things of its
 * own: a coroutine scope tied to this composition, a remembered Drive panel flag and a back
 * handler. The content uses the scope to launch its scroll-to-top and scroll-to-bottom work. The
 * MutableState parameters are the caller's own objects passed through, so writes the content makes
 * to the long-press targets, the filters and the create-folder sheet flag land in the caller's
 * state.
 */
package com.belvavan.backyapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.ConnectionQualityInfo
import com.belvavan.backyapp.ui.ConnectionUiPhase
import com.belvavan.backyapp.ui.MemorySemanticFolder
import com.belvavan.backyapp.ui.RelayLinkSpeed
import com.belvavan.backyapp.ui.SyncState

/**
 * Album detail: the grid screen GalleryApp shows for the selected album (camera roll, a desktop
 * album or folder, or the "search" results). It hosts the [AlbumDetailScreenContent] shell in a
 * full-screen box; the scroll-button scope and the Drive panel toggle live here, everything else
 * is GalleryApp's.
 */
@Composable
internal fun AlbumDetailScreen(
    headerContent: (@Composable () -> Unit)?,
    driveStatus: DriveStatus,
    driveThumbnailCount: Int?,
    onDriveLoginClick: () -> Unit,
    onDriveDisconnect: () -> Unit,
    gridState: LazyGridState,
    galleryItems: List<GalleryItem>,
    onLoadMore: () -> Unit,
    onBackClick: () -> Unit,
    isReadOnlyAlbum: Boolean,
    showAlbumTextSearch: Boolean,
    onTextSearchClick: () -> Unit,
    connectionUiPhase: ConnectionUiPhase,
    relayThroughputVisible: Boolean,
    relayLinkSpeed: RelayLinkSpeed,
    connectionQualityInfo: ConnectionQualityInfo?,
    desktopUrl: String,
    createFolderInput: MutableState<String>,
    showCreateFolderSheet: MutableState<Boolean>,
    showSearchLanding: Boolean,
    searchLandingContent: (@Composable () -> Unit)?,
    albumId: String,
    albumName: String,
    gridItemsForCount: List<GalleryItem>,
    showDevCameraRollFilter: Boolean,
    semanticChildFolders: List<MemorySemanticFolder>,
    folderPreviewUris: Map<String, List<String>>,
    folderCoverUris: Map<String, String>,
    onOpenSemanticChildAlbum: (String) -> Unit,
    onOpenSemanticFolder: (String) -> Unit,
    gridEntries: List<Pair<Int, GalleryItem>>,
    isOffline: Boolean,
    isBackedUp: (GalleryItem) -> Boolean,
    syncState: SyncState,
    onFetchDriveThumbnail: (fileId: String, cacheKey: String, onResult: (ByteArray?) -> Unit) -> Unit,
    onMediaItemClick: (Int) -> Unit,
    batchBackupCurrentItemId: Long?,
    batchBackupJustCompletedId: Long?,
    resolveRemoteDisplayUrl: (GalleryItem.Remote, String) -> String,
    prepareScrollToBottom: suspend () -> Int,
    mediaGridStartIndex: Int,
    devCameraRollFilters: MutableState<Set<CameraRollDevFilterKind>>,
    longPressedChildFolder: MutableState<MemorySemanticFolder?>,
    longPressedItem: MutableState<GalleryItem?>,
    highlightedGridItemIndex: MutableState<Int?>,
) {
    // The scope is cancelled when this screen leaves composition, which also cancels any scroll
    // still running from a button tap.
    val scope = rememberCoroutineScope()
    // This starts false on every entry into the screen, so the Drive panel opens collapsed.
    // remember, not rememberSaveable, holds it, so the flag is also lost when the activity is
    // recreated.
    val driveInfoPanelExpanded = remember { mutableStateOf(false) }
    // While this screen is composed, system back is routed to onBackClick, the same callback the
    // top bar's arrow uses.
    BackHandler(onBack = onBackClick)
    // fillMaxSize makes the screen take the whole space it is given, and the content's column
    // fills it in turn with the gallery background.
    Box(modifier = Modifier.fillMaxSize()) {
        // A new content object is built on each recomposition with the current parameter values
        // and invoked at once with this Box's scope. All its fields are fixed at construction, so
        // fresh values reach it only through this rebuild.
        AlbumDetailScreenContent(
            headerContent = headerContent,
            driveStatus = driveStatus,
            driveThumbnailCount = driveThumbnailCount,
            onDriveLoginClick = onDriveLoginClick,
            onDriveDisconnect = onDriveDisconnect,
            gridState = gridState,
            galleryItems = galleryItems,
            onLoadMore = onLoadMore,
            onBackClick = onBackClick,
            isReadOnlyAlbum = isReadOnlyAlbum,
            showAlbumTextSearch = showAlbumTextSearch,
            onTextSearchClick = onTextSearchClick,
            connectionUiPhase = connectionUiPhase,
            relayThroughputVisible = relayThroughputVisible,
            relayLinkSpeed = relayLinkSpeed,
            connectionQualityInfo = connectionQualityInfo,
            desktopUrl = desktopUrl,
            driveInfoPanelExpanded = driveInfoPanelExpanded,
            createFolderInput = createFolderInput,
            showCreateFolderSheet = showCreateFolderSheet,
            showSearchLanding = showSearchLanding,
            searchLandingContent = searchLandingContent,
            albumId = albumId,
            albumName = albumName,
            gridItemsForCount = gridItemsForCount,
            showDevCameraRollFilter = showDevCameraRollFilter,
            semanticChildFolders = semanticChildFolders,
            folderPreviewUris = folderPreviewUris,
            folderCoverUris = folderCoverUris,
            onOpenSemanticChildAlbum = onOpenSemanticChildAlbum,
            onOpenSemanticFolder = onOpenSemanticFolder,
            gridEntries = gridEntries,
            isOffline = isOffline,
            isBackedUp = isBackedUp,
            syncState = syncState,
            onFetchDriveThumbnail = onFetchDriveThumbnail,
            onMediaItemClick = onMediaItemClick,
            batchBackupCurrentItemId = batchBackupCurrentItemId,
            batchBackupJustCompletedId = batchBackupJustCompletedId,
            resolveRemoteDisplayUrl = resolveRemoteDisplayUrl,
            scope = scope,
            prepareScrollToBottom = prepareScrollToBottom,
            mediaGridStartIndex = mediaGridStartIndex,
            devCameraRollFilters = devCameraRollFilters,
            longPressedChildFolder = longPressedChildFolder,
            longPressedItem = longPressedItem,
            highlightedGridItemIndex = highlightedGridItemIndex,
        ).invoke(this)
    }
}
