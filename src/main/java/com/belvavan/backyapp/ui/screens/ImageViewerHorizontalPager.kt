package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.FullresFetchState

/**
 * The viewer's pager; each page is an [ImageViewerPageContent]. Stills are fitted to the page.
 * [allowStillImageInlineFullRes] is the full-bleed layout's flag, so there the page content fills
 * the screen. Swiping is off while the current page is zoomed in or while [pagerUserInputEnabled]
 * is false, and video and animation are held back while a favorites transition runs. The current
 * page's remote item and its neighbours are handed to [onPreheatOfflineCache].
 */
@Composable
internal fun ImageViewerHorizontalPager(
    galleryItems: List<GalleryItem>,
    pagerState: PagerState,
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
    allowStillImageInlineFullRes: Boolean,
    beyondViewportPageCount: Int,
    onPreheatOfflineCache: (GalleryItem.Remote) -> Unit,
    resolveRemoteDisplayUrl: (GalleryItem.Remote, String) -> String,
    modifier: Modifier,
    pagerUserInputEnabled: Boolean,
    isFavoritesTransitionRunning: Boolean,
) {
    val currentPageScale = remember { mutableFloatStateOf(1f) }
    // A page becomes current at 1x (pages reset when they stop being current), including pages
    // that have no zoomable content to report it.
    LaunchedEffect(pagerState.currentPage) {
        currentPageScale.floatValue = 1f
    }
    LaunchedEffect(pagerState.currentPage, galleryItems) {
        for (page in pagerState.currentPage - 1..pagerState.currentPage + 1) {
            (galleryItems.getOrNull(page) as? GalleryItem.Remote)?.let(onPreheatOfflineCache)
        }
    }
    val pageContent = ImageViewerPageContent(
        pagerState = pagerState,
        galleryItems = galleryItems,
        suppressPagerMedia = isFavoritesTransitionRunning,
        isOffline = isOffline,
        discoveredDesktop = discoveredDesktop,
        driveStatus = driveStatus,
        backedUpFileMap = backedUpFileMap,
        deviceId = deviceId,
        getCachedFullres = getCachedFullres,
        onRequestFullresFromDrive = onRequestFullresFromDrive,
        fullresFetchState = fullresFetchState,
        onFetchDriveThumbnail = onFetchDriveThumbnail,
        resolveRemoteDisplayUrl = resolveRemoteDisplayUrl,
        useProgressiveRemoteStills = useProgressiveRemoteStills,
        contentFillScreen = allowStillImageInlineFullRes,
        stillContentScale = ContentScale.Fit,
        currentPageScale = currentPageScale,
    )
    HorizontalPager(
        state = pagerState,
        modifier = modifier,
        beyondViewportPageCount = beyondViewportPageCount,
        userScrollEnabled = pagerUserInputEnabled && currentPageScale.floatValue <= 1f,
    ) { page ->
        pageContent(this, page)
    }
}
