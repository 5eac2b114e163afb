/*
 * Renders one page of the albums pager, choosing among onboarding, the essentials grid, the
 * memories browser, the favorites grid and the all-memories feed by page index and whether
 * onboarding is shown. The caller prepares the lists, maps and counts. This code only lays them
 * out. User actions go back out through callbacks or by writing into the MutableState holders it
 * receives, which other code reads. The favorites branch keeps the last non-empty list in local
 * remembered state. The feed branch keeps a pending month jump in two remembered ints. Effects on
 * the feed branch ask for more items until that jump can be done, or until the last row is in
 * view.
 */
package com.belvavan.backyapp.ui.screens

import android.net.Uri
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belvavan.backyapp.R
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.data.OfflineCacheCameraRollOrphanCoverage
import com.belvavan.backyapp.ui.CameraRollDualStats
import com.belvavan.backyapp.ui.MemorySemanticFolder
import com.belvavan.backyapp.ui.components.galleryBottomNavReservedHeight
import com.belvavan.backyapp.ui.theme.galleryAccent
import com.belvavan.backyapp.ui.theme.galleryOnSecondary
import com.belvavan.backyapp.util.resolveCoilModelForThumbnail
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Pages shift by one when showOnboarding is true: onboarding takes page 0, then feed 1, essentials
 * 2, memories 3 and favorites 4. Without onboarding they are feed 0, essentials 1, memories 2 and
 * favorites 3. The MutableState parameters are output slots that this code writes into, such as a
 * long-pressed item, a menu or sheet target, or grid coordinates. The list and grid states are
 * owned by the caller, so scroll positions survive recomposition of this page.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PagerScope.AlbumsScreenPageContent(
    page: Int,
    showOnboarding: Boolean,
    onEmailInstallLink: () -> Unit,
    onShowCode: () -> Unit,
    essentialAlbums: List<Album>,
    cameraRollDualStats: CameraRollDualStats,
    coverUri: String,
    folderCoverUris: Map<String, String>,
    offlineCacheEnabled: Boolean,
    offlineCacheCameraRollOrphanCoverage: OfflineCacheCameraRollOrphanCoverage,
    onAlbumClick: (Album) -> Unit,
    memoryHierarchyRefreshing: Boolean,
    selectedMemoryFolder: MemorySemanticFolder?,
    readOnlyAlbums: List<Album>,
    memoryFolders: List<MemorySemanticFolder>,
    favoritesGalleryItems: List<GalleryItem>,
    scrollToFavoriteIndex: Int?,
    onScrollToFavoriteDone: () -> Unit,
    favoritesLoading: Boolean,
    onGetFavoriteImageSource: (GalleryItem.Remote) -> String,
    onFavoriteItemClick: (Int) -> Unit,
    allMemoriesFeedItems: List<GalleryItem>,
    allMemoriesFeedTotalCount: Int,
    feedListState: LazyListState,
    onLoadMoreAllMemoriesFeed: () -> Unit,
    /** Receives the [LayoutCoordinates] of the essentials grid. */
    tutorialGridCoords: MutableState<LayoutCoordinates?>,
    showCameraRollStatsInfo: MutableState<Boolean>,
    memorySearchQuery: String?,
    memoryFolderPathLabel: String,
    memoriesGridColumns: Int,
    memoriesGridState: LazyGridState,
    displayedMemoryFoldersForGrid: List<MemorySemanticFolder>,
    folderPreviewUris: Map<String, List<String>>,
    albumsById: Map<String, Album>,
    albumIdsByMemoryFolderId: Map<String, Set<String>>,
    offlineCacheThumbCountsByFolder: Map<String, Int>,
    offlineCachePlayableVideoCountsByFolder: Map<String, Int>,
    subAlbumsCountByFolderId: Map<String, Int>,
    aggregateStatsByFolderId: Map<String, Triple<Int, Int, Long>>,
    openMemoryFolder: (MemorySemanticFolder) -> Unit,
    inlinePhotos: List<MemoryInlinePhoto>,
    onOpenMemoryInlinePhoto: (Album, Int, String?) -> Unit,
    effectiveSelectedMemoryFolderId: String?,
    inlinePhotosLoading: Boolean,
    showInlinePhotosSection: Boolean,
    memoryFolderSheetTarget: MutableState<MemorySemanticFolder?>,
    memoryAlbumMenuTarget: MutableState<Album?>,
    showFavoriteInfoItem: MutableState<GalleryItem?>,
    onOpenAllMemoriesFeedItem: (GalleryItem) -> Unit,
    scope: CoroutineScope,
    feedLongPressTarget: MutableState<GalleryItem?>,
) {
    // Branch order matters because when picks the first match. With onboarding, page 2 must hit
    // the essentials branch before the bare "page == 2" memories test, and page 3 must hit
    // memories before the bare "page == 3" favorites test.
    when {
        // Only reachable with onboarding shown; the two callbacks are passed straight through.
        showOnboarding && page == 0 -> OnboardingScreen(
            onEmailInstallLink = onEmailInstallLink,
            onShowCode = onShowCode,
            modifier = Modifier.fillMaxSize(),
        )
        (!showOnboarding && page == 1) || (showOnboarding && page == 2) -> {
            // Inside this branch, page is 1 exactly when onboarding is off, so the condition below
            // tests only for onboarding.
            val gridModifier = Modifier
                .fillMaxSize()
                .then(
                    if (showOnboarding || page != 1) {
                        Modifier
                    } else {
                        // Writes on every global layout pass, so the holder follows the grid as it
                        // moves or resizes.
                        Modifier.onGloballyPositioned { coords ->
                            tutorialGridCoords.value = coords
                        }
                    },
                )
            // Fixed three columns. Items are unkeyed, so their identity is their position in
            // essentialAlbums.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = gridModifier,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // AlbumsGridItemContent is called once per grid content build and returns a
                // function of the item scope and an index, which each cell calls below. It is
                // rebuilt whenever the grid content lambda runs again.
                val essentialAlbumItem = AlbumsGridItemContent(essentialAlbums, cameraRollDualStats, coverUri, folderCoverUris, onAlbumClick, offlineCacheEnabled, offlineCacheCameraRollOrphanCoverage, showCameraRollStatsInfo)
                items(essentialAlbums.size) { index ->
                    essentialAlbumItem(this, index)
                }
            }
        }
        // Memories page: page 2 without onboarding, or page 3 with it. Page 2 with onboarding was
        // already claimed by the essentials branch above.
        page == 2 || (showOnboarding && page == 3) -> {
            // While the hierarchy refreshes, the whole page is replaced by a spinner, so the grid
            // and its item states leave composition.
            if (memoryHierarchyRefreshing) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = galleryAccent)
                }
            } else if (selectedMemoryFolder == null && readOnlyAlbums.isEmpty() && memoryFolders.isEmpty()) {
                // Shown only at the root, with no selected folder, no albums and no folders at
                // all. Inside an empty folder or search, the grid-level placeholder further down
                // is used instead.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Placeholder image near the top, hint text pinned to the bottom.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter)
                            .padding(top = 48.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(3f / 4f),
                            contentAlignment = Alignment.Center,
                        ) {
                            androidx.compose.foundation.Image(
                                painter = painterResource(id = R.drawable.ic_memories_placeholder),
                                contentDescription = "Memories placeholder",
                                modifier = Modifier
                                    .fillMaxWidth(0.75f)
                                    .aspectRatio(1f),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                    // Pinned to the bottom of the same box, independent of the image column above.
                    Text(
                        text = "Start adding Albums from PC from Backy on local PC",
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 48.dp),
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else Column(modifier = Modifier.fillMaxSize()) {
                // Path breadcrumb of the open folder level.
                val memoriesFolderPathLabel = if (memorySearchQuery != null) {
                    "Search results"
                } else {
                    // Any non-null search query replaces the breadcrumb, even when a folder is
                    // also selected.
                    memoryFolderPathLabel
                }
                Text(
                    text = memoriesFolderPathLabel,
                    modifier = Modifier.padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 4.dp),
                    color = Color(0xFFFFA726),
                    style = MaterialTheme.typography.labelSmall,
                )
                // Uses the caller's grid state, so the scroll position is kept across folder
                // changes unless the caller resets it.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(memoriesGridColumns),
                    modifier = Modifier.fillMaxSize(),
                    state = memoriesGridState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The placeholder appears only when a folder is open or a search is active. At
                    // the root, with folders present but none displayed, the grid is simply empty.
                    if (displayedMemoryFoldersForGrid.isEmpty() && readOnlyAlbums.isEmpty() && (selectedMemoryFolder != null || memorySearchQuery != null)) {
                        // Empty placeholder for a folder or search without results.
                        val emptyKeys = listOf("empty-folder")
                        // A one-item list keeps the same call shape as the other sections.
                        // NoFoldersItem gets the query, so it can tell a search apart from a
                        // folder.
                        items(emptyKeys.size) { index -> NoFoldersItem(emptyKeys, memorySearchQuery)(this, index) }
                    }
                    // Built once for this grid content. The returned function is called per cell
                    // with the item scope and an index into displayedMemoryFoldersForGrid.
                    val memoryFolderGridItem = MemoryFolderItemContent(displayedMemoryFoldersForGrid, memoryFolders, folderCoverUris, folderPreviewUris, offlineCacheEnabled, albumIdsByMemoryFolderId, albumsById, offlineCacheThumbCountsByFolder, offlineCachePlayableVideoCountsByFolder, subAlbumsCountByFolderId, aggregateStatsByFolderId, openMemoryFolder, memoryFolderSheetTarget)
                    // Keys use the folder id with a "mem-folder-" prefix. Lazy grid keys must be
                    // unique, so two displayed folders with the same id would fail here, and the
                    // prefixes keep these keys apart from the keys of the other sections.
                    items(
                        displayedMemoryFoldersForGrid.size,
                        key = { index -> "mem-folder-${displayedMemoryFoldersForGrid[index].id}" },
                    ) { index -> memoryFolderGridItem(this, index) }
                    // Filler is added only when album tiles may follow the folders. It checks
                    // readOnlyAlbums even when the inline photo section replaces the album tiles.
                    if (displayedMemoryFoldersForGrid.isNotEmpty() && readOnlyAlbums.isNotEmpty()) {
                        // Pad the last folder row so the following tiles start on a new row.
                        val fillerCells = (memoriesGridColumns - (displayedMemoryFoldersForGrid.size % memoriesGridColumns)) % memoriesGridColumns
                        // Filler keys carry their position, 0 up to fillerCells - 1, so they stay
                        // stable while the count is unchanged.
                        if (fillerCells > 0) {
                            val fillerKeys = (0 until fillerCells).toList()
                            items(
                                fillerKeys.size,
                                key = { index -> "mem-folder-fill-${fillerKeys[index]}" },
                            ) { index -> MemoryFolderFillerItemContent(fillerKeys)(this, index) }
                        }
                    }

                    // The inline photo section takes priority. When it is on, album tiles are not
                    // shown even if readOnlyAlbums is non-empty.
                    if (showInlinePhotosSection) {
                        // Show member photos inline.
                        if (inlinePhotos.isNotEmpty()) {
                            // Gets the effective selected folder id and the album menu holder, so
                            // long presses can target an album from inside this section.
                            val inlinePhotoItem = MemoryInlinePhotoItemContent(inlinePhotos, onOpenMemoryInlinePhoto, effectiveSelectedMemoryFolderId, memoryAlbumMenuTarget)
                            // The key joins album id, item id and the photo's index, so the same
                            // item showing twice, in different albums or at different positions,
                            // still gets distinct keys.
                            items(
                                inlinePhotos.size,
                                key = { index -> inlinePhotos[index].let { photo -> "mem-inline-${photo.album.id}-${photo.item.id}-${photo.index}" } },
                            ) { index -> inlinePhotoItem(this, index) }
                        } else if (inlinePhotosLoading) {
                            // Loading beats the empty message: with no photos, the spinner cell
                            // shows while loading and the empty cell only afterwards.
                            val inlineLoadingKeys = listOf("mem-inline-loading")
                            items(inlineLoadingKeys.size) { index -> MemoryInlineLoadingItemContent(inlineLoadingKeys)(this, index) }
                        } else {
                            // Unkeyed single cell, shown when the section is on, no photos are
                            // present and loading has finished.
                            val inlineEmptyKeys = listOf("mem-inline-empty")
                            items(inlineEmptyKeys.size) { index -> EmptyFolderItem(inlineEmptyKeys)(this, index) }
                        }
                    } else if (readOnlyAlbums.isNotEmpty()) {
                        // Otherwise show plain album tiles.
                        val albumGridItem = MemoryAlbumFolderItemContent(readOnlyAlbums, folderPreviewUris, folderCoverUris, offlineCacheEnabled, offlineCacheThumbCountsByFolder, offlineCachePlayableVideoCountsByFolder, onAlbumClick, memoryAlbumMenuTarget)
                        // Album tiles keyed by album id under the "mem-album-" prefix, after any
                        // filler, so they start on a fresh row.
                        items(
                            readOnlyAlbums.size,
                            key = { index -> "mem-album-${readOnlyAlbums[index].id}" },
                        ) { index -> albumGridItem(this, index) }
                    }
                }
            }
        }
        // Favorites page: page 3 without onboarding or page 4 with it. Page 3 with onboarding was
        // claimed by the memories branch.
        page == 3 || (showOnboarding && page == 4) -> {
            // Local grid state, unlike the memories grid, so the favorites scroll position is lost
            // whenever this branch leaves composition.
            val favoritesGridState = rememberLazyGridState()
            // Also reset when the branch leaves composition, so the retained list lasts only while
            // the favorites page stays composed.
            val favoritesRetained = remember { mutableStateOf<List<GalleryItem>>(emptyList()) }
            // Keep the last non-empty favorites list.
            LaunchedEffect(favoritesGalleryItems) {
                // An empty input never overwrites the retained list. A favorites list that truly
                // becomes empty keeps showing the old items until this state is dropped.
                if (favoritesGalleryItems.isNotEmpty()) {
                    favoritesRetained.value = favoritesGalleryItems
                }
            }
            // The live list is preferred when non-empty. That covers the first frame of a new
            // list, before the effect above has copied it.
            val shownFavorites = if (favoritesGalleryItems.isNotEmpty()) favoritesGalleryItems else favoritesRetained.value
            // Re-runs when the requested index or the input list changes, so a request made while
            // the list is still loading scrolls once it arrives. The bounds check uses the current
            // input list, not shownFavorites. An index out of range does nothing and does not call the
            // done callback.
            LaunchedEffect(scrollToFavoriteIndex, favoritesGalleryItems) {
                favoritesGalleryItems.let { favList ->
                    scrollToFavoriteIndex?.let { index ->
                        if (index >= 0 && index < favList.size) {
                            // Suspends once before scrolling, giving other work queued on the same
                            // dispatcher a chance to run first.
                            kotlinx.coroutines.yield()
                            // Suspends until the animation ends. If a key changes mid-animation
                            // the effect is cancelled, and the done callback below is not reached.
                            favoritesGridState.animateScrollToItem(index)
                            // Lets the caller clear the request. A cleared index changes the
                            // effect key, and the new run then does nothing.
                            onScrollToFavoriteDone()
                        }
                    }
                }
            }
            // The placeholder needs an empty list, no loading and no pending scroll request. In
            // any other case the grid is shown, even with zero items, so a scroll target has a
            // grid state to act on.
            if (shownFavorites.isEmpty() && !favoritesLoading && scrollToFavoriteIndex == null) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 48.dp)
                            .aspectRatio(3f / 4f),
                        contentAlignment = Alignment.Center,
                    ) {
                        androidx.compose.foundation.Image(
                            painter = painterResource(id = R.drawable.ic_favorites_placeholder),
                            contentDescription = "Favorites placeholder",
                            modifier = Modifier
                                .fillMaxWidth(0.75f)
                                .aspectRatio(1f),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            } else {
                // Three fixed columns, matching the essentials grid, on the local
                // favoritesGridState that the scroll effect drives.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    state = favoritesGridState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Items are keyed by position, and the click reports an index into shownFavorites,
                    // which may be the retained list.
                    items(shownFavorites.size) { index ->
                        val item = shownFavorites[index]
                        // Remote items ask the caller for their image source. Local items use
                        // their stored uri string. Both then go through
                        // resolveCoilModelForThumbnail below.
                        val imageData = when (item) {
                            is GalleryItem.Remote -> onGetFavoriteImageSource(item)
                            is GalleryItem.Local -> item.uri
                        }
                        Box(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .clip(MaterialTheme.shapes.small)
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .combinedClickable(
                                    onClick = { onFavoriteItemClick(index) },
                                    onLongClick = { showFavoriteInfoItem.value = item },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Remote items are described by their album title, or "Album" when the
                            // title is null.
                            AsyncImage(
                                model = resolveCoilModelForThumbnail(imageData),
                                contentDescription = when (item) {
                                    is GalleryItem.Remote -> item.album.title ?: "Album"
                                    is GalleryItem.Local -> "Photo"
                                },
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                                imageLoader = calculateRowGridThumbImageLoader(GalleryViewType.ROW_GRID),
                            )
                            // Black bar with the date (yyyy.MM.dd) across the middle of the thumb.
                            val timestamp = when (item) {
                                is GalleryItem.Remote -> item.album.updatedAtMillis ?: item.album.createdAtMillis ?: 0L
                                is GalleryItem.Local -> item.timestamp
                            }
                            // Calendar.getInstance uses the device's default time zone and locale,
                            // so the same timestamp can show a different day on another device. A
                            // missing timestamp of 0L shows the epoch date in local time.
                            val calendar = Calendar.getInstance().apply { timeInMillis = timestamp }
                            // Calendar.MONTH is zero-based, hence the + 1. March reads 2 and
                            // becomes 3.
                            val month = calendar.get(Calendar.MONTH) + 1
                            val day = calendar.get(Calendar.DAY_OF_MONTH)
                            // Zero-pads by hand: month 3 becomes "03", month 11 stays "11". The
                            // day is padded the same way, so day 5 becomes "05".
                            val monthStr = if (month < 10) "0$month" else "$month"
                            val dayStr = if (day < 10) "0$day" else "$day"
                            // The year is not padded and joins the parts with dots, giving
                            // year.MM.dd.
                            val dateStr = "${calendar.get(Calendar.YEAR)}.$monthStr.$dayStr"
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color.Black.copy(alpha = 0.7f))
                                        .padding(horizontal = 4.dp, vertical = 2.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = dateStr,
                                        color = Color.White,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                            // The play overlay is centred on top of the date bar, so on videos the
                            // two overlap.
                            if (isMp4Item(item)) {
                                VideoPlayOverlay(
                                    iconSize = 24.dp,
                                    modifier = Modifier.align(Alignment.Center),
                                )
                            }
                            // The cloud badge marks remote items only, in the bottom-right corner
                            // with 4dp inset.
                            if (item is GalleryItem.Remote) {
                                Box(modifier = Modifier.fillMaxSize().padding(4.dp), contentAlignment = Alignment.BottomEnd) {
                                    Icon(
                                        Icons.Default.CloudUpload,
                                        contentDescription = "From Upload folder",
                                        tint = Color.White.copy(alpha = 0.75f),
                                        modifier = Modifier.size(20.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Feed page: page 0 without onboarding, or page 1 with it. It comes last, so the
        // onboarding page-1 case is reached only after the essentials test, which excludes
        // onboarding.
        page == 0 || (showOnboarding && page == 1) -> {
            // Pending forward month jump waiting for more feed items: steps and starting month index.
            val feedPaginationStateHolder = remember { mutableIntStateOf(0) }
            // -1 means no jump is pending. It is always cleared together with the step count,
            // which uses 0 for none.
            val feedIndexHolder = remember { mutableIntStateOf(-1) }

            // Newest first. A Remote item sorts by album update time, then creation time, then 0L,
            // and a Local item by its own timestamp. The sort is stable, so ties keep input order.
            // It is recomputed only when the input list is no longer equal to the last one.
            val sortedAll = remember(allMemoriesFeedItems) {
                allMemoriesFeedItems.sortedByDescending { item ->
                    when (item) {
                        is GalleryItem.Remote -> item.album.updatedAtMillis ?: item.album.createdAtMillis ?: 0L
                        is GalleryItem.Local -> item.timestamp
                    }
                }
            }
            // buildAllMemoriesFeedRows turns the sorted items into display rows. Rows whose
            // monthStartLabel is non-null mark the start of a month.
            val rows = remember(sortedAll) {
                buildAllMemoriesFeedRows(sortedAll)
            }
            // Pairs of month label and row index, in row order. If rows 0, 14 and 30 start months,
            // this is [(m0,0),(m1,14),(m2,30)], and the jump code below uses positions 0..2 in
            // this list.
            val monthBoundaryToRowIndex = remember(rows) {
                rows.mapIndexedNotNull { rowIndex, row ->
                    row.monthStartLabel?.let { label -> label to rowIndex }
                }
            }

            val totalTarget = allMemoriesFeedTotalCount
            // More can be loaded while the loaded count is below the total the caller reports. A
            // total at or below the loaded count means the feed is complete.
            val canLoadMore = sortedAll.size < totalTarget

            // Holds a position in monthBoundaryToRowIndex, not a row index. It is keyed on the
            // list so the derived state reads the current boundaries. Through derivedStateOf,
            // readers recompose only when the month changes, not on every scroll frame.
            val currentMonthJumpRowIndex = remember(feedListState, monthBoundaryToRowIndex) {
                derivedStateOf {
                    if (monthBoundaryToRowIndex.isEmpty()) -1 else {
                        val viewportTop = feedListState.firstVisibleItemIndex
                        // Finds the last month starting at or above the first visible row. With
                        // boundaries at rows 0, 14 and 30 and the first visible row at 20, the
                        // result is 1. If the viewport is above the first boundary, indexOfLast
                        // gives -1, which is clamped to 0. With no boundaries, the value is -1.
                        val idx = monthBoundaryToRowIndex.indexOfLast { (_, rowIdx) -> rowIdx <= viewportTop }
                        idx.coerceAtLeast(0)
                    }
                }
            }

            // Used for the tap haptic on every month jump that actually scrolls.
            val localView = LocalView.current

            // Re-runs when a jump is requested, and again each time loaded data changes the
            // boundaries or canLoadMore. That is how a forward jump past the loaded months waits
            // for new pages and then finishes.
            LaunchedEffect(
                feedPaginationStateHolder.intValue,
                feedIndexHolder.intValue,
                monthBoundaryToRowIndex,
                canLoadMore,
            ) {
                val pendingSteps = feedPaginationStateHolder.intValue
                val fromIndex = feedIndexHolder.intValue
                // Nothing is pending, so the run exits with no side effects.
                if (pendingSteps <= 0 || fromIndex < 0) return@LaunchedEffect
                // Example: pending from month 2 with 3 steps targets month 5. If lastIndex is 4,
                // it requests more items. Once loading pushes lastIndex to 7, a later run clears
                // the pending state and scrolls to month 5's row.
                val targetMonthIndex = fromIndex + pendingSteps
                // The target month is now loaded, so the pending state is cleared and the list
                // jumps straight to it without animation.
                if (targetMonthIndex <= monthBoundaryToRowIndex.lastIndex) {
                    feedPaginationStateHolder.intValue = 0
                    feedIndexHolder.intValue = -1
                    localView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    feedListState.scrollToItem(monthBoundaryToRowIndex[targetMonthIndex].second)
                } else if (canLoadMore) {
                    // Leaves the pending state in place. Loaded items that add boundaries, or a
                    // change in canLoadMore, restart this effect.
                    onLoadMoreAllMemoriesFeed()
                } else {
                    // The target month does not exist and nothing more can be loaded, so the
                    // request is dropped without scrolling.
                    feedPaginationStateHolder.intValue = 0
                    feedIndexHolder.intValue = -1
                }
            }

            // Restarted when the loaded count or total changes. A fresh collector emits the
            // current value first, so if the end is still in view after a batch arrives, the next
            // batch is requested at once.
            LaunchedEffect(feedListState, sortedAll.size, totalTarget) {
                // Ask for the next batch once the last row comes into view.
                snapshotFlow {
                    // Read inside snapshotFlow, so each layout change re-evaluates the condition.
                    val layoutInfo = feedListState.layoutInfo
                    val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                    // With nothing laid out, -1 >= 0 - 1 holds, so an empty or not-yet-shown list
                    // counts as being at the end. distinctUntilChanged then passes only changes
                    // between true and false.
                    lastVisibleIndex >= layoutInfo.totalItemsCount - 1
                }
                    .distinctUntilChanged()
                    .collect { atEnd ->
                        if (atEnd && sortedAll.size < totalTarget) {
                            // Guarded by the count check just above, so a complete feed never asks
                            // for more.
                            onLoadMoreAllMemoriesFeed()
                        }
                    }
            }

            // The feed UI, including the month controls, appears only once at least one item is
            // loaded. The end-detection effect above can still request items while this text
            // shows.
            if (sortedAll.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "No memory feed yet",
                        color = galleryOnSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // A Box, so the month controls can float over the list.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Drives the caller's feedListState, which the month math and both effects
                    // above read.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = feedListState,
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Rows are unkeyed, so items are matched by position when rows are rebuilt
                        // after a load.
                        itemsIndexed(rows) { _, row ->
                            when (row) {
                                is AllMemoriesFeedRow.WeekdayHeader -> {
                                    // The header row opens its first item when tapped, with no
                                    // ripple because the indication is null.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(Color.Black)
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null,
                                            ) {
                                                // row.firstItem is passed to the same open callback
                                                // used by the media tiles.
                                                onOpenAllMemoriesFeedItem(row.firstItem)
                                            }
                                            .padding(horizontal = 4.dp, vertical = 0.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            text = row.label,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = galleryOnSecondary,
                                        )
                                    }
                                }
                                is AllMemoriesFeedRow.Spacer -> {
                                    // Fixed 24dp gap row, added on top of the list's 6dp spacing
                                    // on both sides.
                                    Spacer(Modifier.height(24.dp))
                                }
                                is AllMemoriesFeedRow.TextRow -> {
                                    // A plain text row with no click or long-press handling.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(Color.Black),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            text = row.text,
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = galleryOnSecondary,
                                        )
                                    }
                                }
                                is AllMemoriesFeedRow.InsertedPhoto -> {
                                    // Full-width photo without date overlay or tap action.
                                    val data = when (val it = row.item) {
                                        is GalleryItem.Remote -> resolveCoilModelForThumbnail(it.imageUrl)
                                        is GalleryItem.Local -> Uri.parse(it.uri)
                                    }
                                    // Full width and square, with no click or long-press handler,
                                    // unlike the media tiles below.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(1f)
                                            .background(Color.Black),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        AsyncImage(
                                            model = data,
                                            contentDescription = "Memory photo",
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop,
                                        )
                                    }
                                }
                                is AllMemoriesFeedRow.SingleMediaRow -> {
                                    // Remote items load from imageUrl through the thumbnail
                                    // resolver. Local items load from their parsed uri.
                                    val item = row.item
                                    val data = when (val it = item) {
                                        is GalleryItem.Remote -> resolveCoilModelForThumbnail(it.imageUrl)
                                        is GalleryItem.Local -> Uri.parse(it.uri)
                                    }
                                    // One tile and one blank cell of equal weight, so a single
                                    // tile has the same size as a tile in a TwoMediaRow.
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    ) {
                                        // Tap opens the item. Long press stores it in
                                        // feedLongPressTarget for other code to act on.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .aspectRatio(1f)
                                                .background(Color.Black)
                                                .combinedClickable(
                                                    onClick = { onOpenAllMemoriesFeedItem(item) },
                                                    onLongClick = { feedLongPressTarget.value = item },
                                                ),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            AsyncImage(
                                                model = data,
                                                contentDescription = "Memory photo",
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop,
                                            )
                                            if (item.isVideo) {
                                                VideoPlayOverlay(
                                                    iconSize = 56.dp,
                                                    modifier = Modifier.align(Alignment.Center),
                                                )
                                            }
                                        }
                                        // The empty weighted square that holds the second half of
                                        // the row.
                                        Box(modifier = Modifier.weight(1f).aspectRatio(1f))
                                    }
                                }
                                is AllMemoriesFeedRow.TwoMediaRow -> {
                                    // Two equal-weight square tiles with 4dp between them. The
                                    // halves differ only in which item they use.
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    ) {
                                        // The left tile shows, opens and long-presses row.first.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .aspectRatio(1f)
                                                .background(Color.Black)
                                                .combinedClickable(
                                                    onClick = { onOpenAllMemoriesFeedItem(row.first) },
                                                    onLongClick = { feedLongPressTarget.value = row.first },
                                                ),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            AsyncImage(
                                                model = when (val it = row.first) {
                                                    is GalleryItem.Remote -> resolveCoilModelForThumbnail(it.imageUrl)
                                                    is GalleryItem.Local -> Uri.parse(it.uri)
                                                },
                                                contentDescription = "Memory photo",
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop,
                                            )
                                            if (row.first.isVideo) {
                                                VideoPlayOverlay(
                                                    iconSize = 56.dp,
                                                    modifier = Modifier.align(Alignment.Center),
                                                )
                                            }
                                        }

                                        // The right tile shows, opens and long-presses row.second.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .aspectRatio(1f)
                                                .background(Color.Black)
                                                .combinedClickable(
                                                    onClick = { onOpenAllMemoriesFeedItem(row.second) },
                                                    onLongClick = { feedLongPressTarget.value = row.second },
                                                ),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            AsyncImage(
                                                model = when (val it = row.second) {
                                                    is GalleryItem.Remote -> resolveCoilModelForThumbnail(it.imageUrl)
                                                    is GalleryItem.Local -> Uri.parse(it.uri)
                                                },
                                                contentDescription = "Memory photo",
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop,
                                            )
                                            if (row.second.isVideo) {
                                                VideoPlayOverlay(
                                                    iconSize = 56.dp,
                                                    modifier = Modifier.align(Alignment.Center),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Back is possible from any month after the first.
                    val canJumpPrev = currentMonthJumpRowIndex.value > 0
                    // Forward is possible when a later month is already loaded or more items can
                    // be loaded. At the last loaded month with a complete feed, it is disabled.
                    val canJumpNext = (currentMonthJumpRowIndex.value >= 0 &&
                        currentMonthJumpRowIndex.value < monthBoundaryToRowIndex.lastIndex) || canLoadMore

                    // Floating month navigation.
                    FloatingMonthJumpControls(
                        canJumpPrev,
                        canJumpNext,
                        { backSteps ->
                            val currentIndex = currentMonthJumpRowIndex.value
                            // At month 0 or with no months (-1), a back request does nothing.
                            if (currentIndex > 0) {
                                // Clamped at the first month: from month 3 going back 5 steps
                                // lands on month 0.
                                val targetMonthIndex = (currentIndex - backSteps).coerceAtLeast(0)
                                val targetRowIndex = monthBoundaryToRowIndex[targetMonthIndex].second
                                localView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                scope.launch { feedListState.scrollToItem(targetRowIndex) }
                            }
                        },
                        { forwardSteps ->
                            val currentIndex = currentMonthJumpRowIndex.value
                            // A later month is already loaded.
                            if (currentIndex >= 0 && currentIndex < monthBoundaryToRowIndex.lastIndex) {
                                // Example: from month 1 with 4 steps, the target is 5. With
                                // lastIndex 3, that target is not loaded yet.
                                val targetMonthIndex = currentIndex + forwardSteps
                                // The target is already loaded, so it scrolls there at once.
                                if (targetMonthIndex <= monthBoundaryToRowIndex.lastIndex) {
                                    val targetRowIndex = monthBoundaryToRowIndex[targetMonthIndex].second
                                    localView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    scope.launch { feedListState.scrollToItem(targetRowIndex) }
                                } else if (canLoadMore) {
                                    // Fetch more months and keep the requested jump pending.
                                    feedIndexHolder.intValue = currentIndex
                                    // The start month is set with the step count, the two fields
                                    // the pending-jump effect needs. Both are written in the same
                                    // click handler before loading starts.
                                    feedPaginationStateHolder.intValue = forwardSteps
                                    onLoadMoreAllMemoriesFeed()
                                } else {
                                    // Nothing more to load: go to the last month.
                                    monthBoundaryToRowIndex.lastOrNull()?.second?.let { lastRowIndex ->
                                        localView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                        // Goes to the last loaded month rather than doing nothing.
                                        scope.launch { feedListState.scrollToItem(lastRowIndex) }
                                    }
                                }
                            } else if (canLoadMore) {
                                // At the last loaded month, or with no months at all (-1, clamped
                                // to 0), the jump becomes pending. From month 3 with 1 step, it
                                // waits until month 4's boundary exists.
                                feedIndexHolder.intValue = currentIndex.coerceAtLeast(0)
                                feedPaginationStateHolder.intValue = forwardSteps
                                onLoadMoreAllMemoriesFeed()
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 10.dp, bottom = galleryBottomNavReservedHeight + 8.dp),
                    )
                }
            }
        }
    }
}
