/*
 * Renders an album detail screen as one composable: a top bar with back navigation, connection and
 * Drive indicators and optional folder and search actions, then optional header content, a
 * toggleable Drive info panel and a four-column grid. The class only holds values and callbacks
 * passed to its constructor. Shared UI state such as the panel toggle, the create-folder input,
 * the long-press targets and the highlighted index arrives as MutableState objects, so writes made
 * here reach every other reader of those same objects. The grid lists, in order, an album header
 * row (skipped for the search album), semantic child folders, a spacer row when folders exist, and
 * the media entries, each drawn by its own item class. Floating buttons jump to the top or bottom
 * of the grid, and a launched effect restarts load-more watching whenever the item count changes.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.KeyboardDoubleArrowDown
import androidx.compose.material.icons.filled.KeyboardDoubleArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.ConnectionQualityInfo
import com.belvavan.backyapp.ui.ConnectionUiPhase
import com.belvavan.backyapp.ui.MemorySemanticFolder
import com.belvavan.backyapp.ui.RelayLinkSpeed
import com.belvavan.backyapp.ui.SyncState
import com.belvavan.backyapp.ui.components.ConnectionStatusIndicator
import com.belvavan.backyapp.ui.components.DriveCloudIcon
import com.belvavan.backyapp.ui.components.DriveInfoPanel
import com.belvavan.backyapp.ui.theme.galleryBackground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Connection + Drive + grid shell; inner [BoxScope] content lambda. */
internal class AlbumDetailScreenContent(
    private val headerContent: (@Composable () -> Unit)?,
    private val driveStatus: DriveStatus,
    private val driveThumbnailCount: Int?,
    private val onDriveLoginClick: () -> Unit,
    private val onDriveDisconnect: () -> Unit,
    private val gridState: LazyGridState,
    private val galleryItems: List<GalleryItem>,
    private val onLoadMore: () -> Unit,
    private val onBackClick: () -> Unit,
    private val isReadOnlyAlbum: Boolean,
    private val showAlbumTextSearch: Boolean,
    private val onTextSearchClick: () -> Unit,
    private val connectionUiPhase: ConnectionUiPhase,
    private val relayThroughputVisible: Boolean,
    private val relayLinkSpeed: RelayLinkSpeed,
    private val connectionQualityInfo: ConnectionQualityInfo?,
    private val desktopUrl: String,
    private val driveInfoPanelExpanded: MutableState<Boolean>,
    private val createFolderInput: MutableState<String>,
    private val showCreateFolderSheet: MutableState<Boolean>,
    private val showSearchLanding: Boolean,
    private val searchLandingContent: (@Composable () -> Unit)?,
    private val albumId: String,
    private val albumName: String,
    private val gridItemsForCount: List<GalleryItem>,
    private val showDevCameraRollFilter: Boolean,
    private val semanticChildFolders: List<MemorySemanticFolder>,
    private val folderPreviewUris: Map<String, List<String>>,
    private val folderCoverUris: Map<String, String>,
    private val onOpenSemanticChildAlbum: (String) -> Unit,
    private val onOpenSemanticFolder: (String) -> Unit,
    private val gridEntries: List<Pair<Int, GalleryItem>>,
    private val isOffline: Boolean,
    private val isBackedUp: (GalleryItem) -> Boolean,
    private val syncState: SyncState,
    private val onFetchDriveThumbnail: (fileId: String, cacheKey: String, onResult: (ByteArray?) -> Unit) -> Unit,
    private val onMediaItemClick: (Int) -> Unit,
    private val batchBackupCurrentItemId: Long?,
    private val batchBackupJustCompletedId: Long?,
    private val resolveRemoteDisplayUrl: (GalleryItem.Remote, String) -> String,
    private val scope: CoroutineScope,
    private val prepareScrollToBottom: suspend () -> Int,
    private val mediaGridStartIndex: Int,
    private val devCameraRollFilters: MutableState<Set<CameraRollDevFilterKind>>,
    private val longPressedChildFolder: MutableState<MemorySemanticFolder?>,
    private val longPressedItem: MutableState<GalleryItem?>,
    private val highlightedGridItemIndex: MutableState<Int?>,
) {
    // Builds the whole screen top-down: the action bar, optional header content, the optional
    // Drive panel, and then a box that holds either the search landing or the grid with its
    // floating scroll buttons.
    @Composable
    fun invoke(inner: BoxScope) {
                            // Children are stacked vertically, so the header content and the Drive
                            // panel take height away from the grid box below them rather than
                            // overlaying it.
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(galleryBackground),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Header: back arrow on the left corner, PC and Drive indicators on the right
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 4.dp, vertical = 8.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Back navigation is handed entirely to onBackClick; no state
                                    // is changed here before it is called.
                                    IconButton(onClick = onBackClick) {
                                        Icon(
                                            Icons.AutoMirrored.Filled.ArrowBack,
                                            contentDescription = "Back",
                                            tint = Color.White
                                        )
                                    }
                                    // The weighted spacer takes all free width, which pushes the
                                    // indicators and action buttons to the right edge; without it
                                    // they would sit next to the back arrow.
                                    Spacer(modifier = Modifier.weight(1f))
                                    // PC (connection) and Drive icons on the right
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Upload and download rates are read from relayLinkSpeed
                                        // on each recomposition; whether they are drawn is decided
                                        // by the indicator through showThroughput.
                                        ConnectionStatusIndicator(
                                            phase = connectionUiPhase,
                                            showThroughput = relayThroughputVisible,
                                            upBps = relayLinkSpeed.upBps,
                                            downBps = relayLinkSpeed.downBps,
                                            qualityInfo = connectionQualityInfo,
                                            linkUrl = desktopUrl
                                        )
                                        // Clicking the cloud icon flips the shared
                                        // driveInfoPanelExpanded state, and the panel further down
                                        // reads that state, so each click shows or hides the
                                        // panel.
                                        DriveCloudIcon(
                                            status = driveStatus,
                                            onClick = {
                                                driveInfoPanelExpanded.value =
                                                    !driveInfoPanelExpanded.value
                                            }
                                        )
                                    }
                                    // The new-folder action is composed only when isReadOnlyAlbum
                                    // is true.
                                    if (isReadOnlyAlbum) {
                                        // The input is cleared before the sheet is shown, so the
                                        // sheet opens empty instead of holding text typed the last
                                        // time it was open.
                                        IconButton(
                                            onClick = {
                                                createFolderInput.value = ""
                                                showCreateFolderSheet.value = true
                                            },
                                        ) {
                                            Icon(
                                                Icons.Default.CreateNewFolder,
                                                contentDescription = "New folder",
                                                tint = Color.White.copy(alpha = 0.35f)
                                            )
                                        }
                                    }
                                    // The search action appears only when showAlbumTextSearch is
                                    // set, and its click goes straight to onTextSearchClick.
                                    if (showAlbumTextSearch) {
                                        IconButton(
                                            onClick = onTextSearchClick,
                                        ) {
                                            Icon(
                                                Icons.Default.Search,
                                                contentDescription = "Search",
                                                tint = Color.White.copy(alpha = 0.35f)
                                            )
                                        }
                                    }
                                    IconButton(
                                        onClick = { },
                                    ) {
                                        Icon(Icons.Default.MoreVert, contentDescription = "Extra", tint = Color.White.copy(alpha = 0.35f))
                                    }
                                }
                                // Caller-supplied content is placed between the top bar and the
                                // Drive panel; when it is null, nothing is emitted.
                                headerContent?.invoke()
                                // Reading the state's value during composition subscribes this
                                // content to it, so a toggle from the cloud icon inserts or
                                // removes the panel above the grid.
                                if (driveInfoPanelExpanded.value) {
                                    // The panel receives the same driveStatus as the cloud icon,
                                    // so both show one status value; login and disconnect are
                                    // forwarded to the caller's callbacks.
                                    DriveInfoPanel(
                                        status = driveStatus,
                                        thumbnailCount = driveThumbnailCount,
                                        onLoginClick = onDriveLoginClick,
                                        onDisconnect = onDriveDisconnect
                                    )
                                }
                                // Keying on galleryItems.size cancels the running watcher and
                                // starts a new one whenever the number of loaded items changes,
                                // for example after a page arrives. Keying on gridState restarts
                                // it if a different grid state is passed in.
                                LaunchedEffect(gridState, galleryItems.size) {
                                    watchLoadMore(gridState, onLoadMore)
                                }

                                // Later children of the box are drawn on top, so the scroll
                                // buttons composed after the grid float over it at the bottom
                                // corners.
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Both conditions are needed. If showSearchLanding is set but
                                    // no landing content is given, the grid is shown instead. When
                                    // the landing is shown, neither the grid nor the scroll
                                    // buttons are composed.
                                    if (showSearchLanding && searchLandingContent != null) {
                                        searchLandingContent.invoke()
                                    } else {
                                    // Four fixed columns; rows that must span the full width use
                                    // maxLineSpan, which is 4 here.
                                    LazyVerticalGrid(
                                        columns = GridCells.Fixed(4),
                                        modifier = Modifier.fillMaxSize(),
                                        state = gridState,
                                        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 8.dp),
                                        reverseLayout = false,
                                        verticalArrangement = Arrangement.spacedBy(2.dp),
                                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                                    ) {
                                        // The album with id "search" gets no header row. This
                                        // shifts every later item up by one grid index. With three
                                        // child folders, a normal album's first media item sits at
                                        // grid index 5 (header 1, folders 3, spacer 1), while the
                                        // search album's sits at 4.
                                        if (albumId != "search") {
                                            // A full-width span puts the header alone on its own
                                            // row above the folders.
                                            items(count = 1, span = { GridItemSpan(maxLineSpan) }) {
                                                // The header gets the shared filter state, so filter
                                                // changes made inside it are written back to
                                                // devCameraRollFilters for other readers.
                                                AlbumDetailHeaderItem(
                                                    albumName = albumName,
                                                    gridItemsForCount = gridItemsForCount,
                                                    showDevCameraRollFilter = showDevCameraRollFilter,
                                                    devCameraRollFilters = devCameraRollFilters,
                                                ).invoke(this, it)
                                            }
                                        }
                                        // The "child-folder-" prefix keeps folder keys apart from
                                        // the "media-" keys below. Compose requires keys to be
                                        // unique across the grid, so two folders with the same id
                                        // would clash.
                                        items(
                                            count = semanticChildFolders.size,
                                            key = { "child-folder-${semanticChildFolders[it].id}" }
                                        ) { index ->
                                            ChildFolderGridItemContent(
                                                semanticChildFolders = semanticChildFolders,
                                                onOpenSemanticChildAlbum = onOpenSemanticChildAlbum,
                                                onOpenSemanticFolder = onOpenSemanticFolder,
                                                folderPreviewUris = folderPreviewUris,
                                                folderCoverUris = folderCoverUris,
                                                longPressedChildFolder = longPressedChildFolder,
                                            ).invoke(this, index)
                                        }
                                        // The spacer row separates folders from media and is
                                        // emitted only when there is at least one folder, so
                                        // albums with no folders gain no extra gap or index.
                                        if (semanticChildFolders.isNotEmpty()) {
                                            items(count = 1, span = { GridItemSpan(maxLineSpan) }) {
                                                Spacer(modifier = Modifier.height(2.dp))
                                            }
                                        }
                                        // Each key joins the item's id with the pair's Int, so the
                                        // same item paired with different numbers still gets
                                        // distinct keys. For example, Pair(7, item with id 42)
                                        // gives "media-42_7". If the index is out of range, the
                                        // raw index is used as the key. The content lambda passes
                                        // the whole list plus the index, so the item looks up its
                                        // own entry, and that index counts within gridEntries, not
                                        // within the grid.
                                        items(
                                            count = gridEntries.size,
                                            key = { i -> gridEntries.getOrNull(i)?.let { "media-${it.second.id}_${it.first}" } ?: i }
                                        ) { index ->
                                            MediaGridItemContent(
                                                gridEntries = gridEntries,
                                                isOffline = isOffline,
                                                isBackedUp = isBackedUp,
                                                syncState = syncState,
                                                driveStatus = driveStatus,
                                                onFetchDriveThumbnail = onFetchDriveThumbnail,
                                                onMediaItemClick = onMediaItemClick,
                                                albumId = albumId,
                                                batchBackupCurrentItemId = batchBackupCurrentItemId,
                                                batchBackupJustCompletedId = batchBackupJustCompletedId,
                                                resolveRemoteDisplayUrl = resolveRemoteDisplayUrl,
                                                longPressedItemState = longPressedItem,
                                                highlightedGridItemIndexState = highlightedGridItemIndex,
                                            ).invoke(this, index)
                                        }
                                    }

                                    // derivedStateOf is recomputed on every scroll change but
                                    // triggers recomposition only when the Boolean result changes.
                                    // The totalItemsCount check keeps the button hidden while the
                                    // grid is empty.
                                    val canScrollForward = remember {
                                        derivedStateOf {
                                            gridState.layoutInfo.totalItemsCount > 0 && gridState.canScrollForward
                                        }
                                    }
                                    // Same pattern as above for the upward direction, so the top
                                    // button is hidden at the first item and when the grid has no
                                    // items.
                                    val canScrollBackward = remember {
                                        derivedStateOf {
                                            gridState.layoutInfo.totalItemsCount > 0 && gridState.canScrollBackward
                                        }
                                    }

                                    // The down button stays visible while the grid can still
                                    // scroll forward and disappears once the end is reached.
                                    if (canScrollForward.value) {
                                        // onClick is not a suspend context, so the scroll runs in
                                        // the supplied scope. scrollToBottom receives the suspend
                                        // preparation step together with mediaGridStartIndex and
                                        // the grid state.
                                        IconButton(
                                            onClick = { scope.launch { scrollToBottom(prepareScrollToBottom, mediaGridStartIndex, gridState) } },
                                            modifier = Modifier
                                                .align(Alignment.BottomEnd)
                                                .padding(16.dp)
                                                .background(Color.White.copy(alpha = 0.2f), CircleShape),
                                        ) {
                                            Icon(
                                                Icons.Default.KeyboardDoubleArrowDown,
                                                contentDescription = "Scroll to bottom",
                                                tint = Color.White.copy(alpha = 0.35f)
                                            )
                                        }
                                    }

                                    // The up button is mirrored to the bottom-start corner and
                                    // appears as soon as the grid has scrolled away from its first
                                    // item.
                                    if (canScrollBackward.value) {
                                        // Scrolling to the top needs only the grid state; no
                                        // preparation step or start index is involved.
                                        IconButton(
                                            onClick = { scope.launch { scrollToTop(gridState) } },
                                            modifier = Modifier
                                                .align(Alignment.BottomStart)
                                                .padding(16.dp)
                                                .background(Color.White.copy(alpha = 0.2f), CircleShape),
                                        ) {
                                            Icon(
                                                Icons.Default.KeyboardDoubleArrowUp,
                                                contentDescription = "Scroll to top",
                                                tint = Color.White.copy(alpha = 0.35f)
                                            )
                                        }
                                    }
                                    }
                                }
                            }
    }
}
