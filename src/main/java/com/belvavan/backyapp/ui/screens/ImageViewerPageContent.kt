/*
 * Renders one page of the full-screen gallery pager and picks how to show the item on it: a local
 * video or image, a remote image or video, or an offline path that shows full-resolution bytes
 * from Drive. The constructor holds all the viewer state, and the pager calls `invoke` once per
 * visible page with that page's index. Every branch wraps its content in `PageZoomableContent`,
 * which writes the page's zoom into the shared `currentPageScale`. Playback is allowed only on the
 * current page while `suppressPagerMedia` is false. Local video URLs are built from the discovered
 * desktop and `backedUpFileMap`, and remote URLs go through `resolveRemoteDisplayUrl`.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.FullresFetchState

/**
 * `fullresFetchState` pairs a filename with that file's fetch progress, so a page reads it only
 * when the filename matches its own item. `currentPageScale` is one shared state that each
 * zoomable page writes into.
 */
internal class ImageViewerPageContent(
    private val pagerState: PagerState,
    private val galleryItems: List<GalleryItem>,
    private val suppressPagerMedia: Boolean,
    private val isOffline: Boolean,
    private val discoveredDesktop: DiscoveredServer?,
    private val driveStatus: DriveStatus,
    private val backedUpFileMap: Map<Long, String>,
    private val deviceId: String?,
    private val getCachedFullres: (String) -> ByteArray?,
    private val onRequestFullresFromDrive: (String) -> Unit,
    private val fullresFetchState: Pair<String, FullresFetchState>?,
    private val onFetchDriveThumbnail: ((String, String, (ByteArray?) -> Unit) -> Unit)?,
    private val resolveRemoteDisplayUrl: (GalleryItem.Remote, String) -> String,
    private val useProgressiveRemoteStills: Boolean,
    private val contentFillScreen: Boolean,
    private val stillContentScale: ContentScale,
    private val currentPageScale: MutableFloatState,
) {
    /**
     * Precondition: `page` must be a valid index into `galleryItems`, or the lookup below throws.
     * `pagerScope` is accepted but not read.
     */
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        val isCurrentPage = page == pagerState.currentPage
        val item = galleryItems[page]
        // Video and animated content on pages next to the current one stays inactive, so only the
        // visible page plays.
        val allowPagerMedia = isCurrentPage && !suppressPagerMedia
        // Keying by the item means remembered state inside the page is discarded when a different
        // item lands at this page index.
        key(viewerPageContentKey(item)) {
            when (item) {
                is GalleryItem.Local -> {
                    if (item.item.isVideo) {
                        // With desktop base B, device id D and mapped path R, this becomes
                        // "B/file/D/R". It is null when offline, when no desktop was found, or
                        // when the item's id has no entry in `backedUpFileMap`.
                        val videoUrl = if (!isOffline) discoveredDesktop?.url()?.let { base ->
                            backedUpFileMap[item.id]?.let { relPath -> "$base/file/$deviceId/$relPath" }
                        } else null
                        // Built the same way as `videoUrl` but under the "videoproxy" segment, so
                        // both are null together.
                        val proxyUrl = if (!isOffline) discoveredDesktop?.url()?.let { base ->
                            backedUpFileMap[item.id]?.let { relPath -> "$base/videoproxy/$deviceId/$relPath" }
                        } else null
                        // Every zoomable branch reports its scale into the same
                        // `currentPageScale`.
                        PageZoomableContent(isCurrentPage, { currentPageScale.floatValue = it }, Modifier.fillMaxSize()) {
                            // The trailing `()` invokes the content object that was just built,
                            // the same pattern this class follows.
                            ImageViewerLocalVideoContent(
                                videoUrl = videoUrl,
                                item = item,
                                localVideoProxyUrl = proxyUrl,
                                contentFillScreen = contentFillScreen,
                                mediaActive = allowPagerMedia,
                            )()
                        }
                    } else {
                        PageZoomableContent(isCurrentPage, { currentPageScale.floatValue = it }, Modifier.fillMaxSize()) {
                            LocalImageContent(item = item, stillContentScale = stillContentScale)
                        }
                    }
                }
                is GalleryItem.Remote -> {
                    // Only items with no folder or the "default" folder count as backed up to
                    // Drive, and only while Drive is connected.
                    val isBackedUpToDrive = driveStatus is DriveStatus.Connected && (item.folder == null || item.folder == "default")
                    // When online, or when the item is not on Drive, this path is skipped and the
                    // item falls through to the video or still branches.
                    val preferFullRes = isOffline && isBackedUpToDrive
                    if (preferFullRes) {
                        // Offline: show the cached full-res bytes, or a Drive thumbnail while the full-res is fetched.
                        val bytes = getCachedFullres(item.filename)
                        // A fetch state that belongs to another file is ignored and becomes null
                        // here.
                        val state = fullresFetchState?.takeIf { it.first == item.filename }?.second
                        // Keyed on the filename, so the request is considered once per file
                        // entering composition, using the bytes and state seen at launch. It fires
                        // only if neither the cache nor a finished fetch already has the image.
                        LaunchedEffect(item.filename) {
                            if (bytes == null && state !is FullresFetchState.Success) {
                                onRequestFullresFromDrive(item.filename)
                            }
                        }
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            if (bytes != null || state is FullresFetchState.Success) {
                                // Cached bytes win over the fetch result. The cast holds because
                                // null `bytes` means the condition above passed through a
                                // `Success` state.
                                val displayBytes = bytes ?: (state as FullresFetchState.Success).bytes
                                PageZoomableContent(isCurrentPage, { currentPageScale.floatValue = it }, Modifier.fillMaxSize()) {
                                    RemoteImageContent(
                                        item = item,
                                        bytes = displayBytes,
                                        contentFillScreen = contentFillScreen,
                                        mediaActive = allowPagerMedia,
                                        stillContentScale = stillContentScale,
                                    )
                                }
                            } else {
                                // The Drive thumbnail stands in underneath until the
                                // full-resolution image arrives.
                                RemoteImageFromDriveThumbnail(item.filename, item.folder, onFetchDriveThumbnail)
                                // The progress or error overlay is drawn only on the visible page.
                                // Neighbouring pages show just the thumbnail.
                                if (page == pagerState.currentPage) {
                                    // A null state, or any state other than `Fetching` or `Error`,
                                    // still shows the overlay at zero progress.
                                    when (state) {
                                        is FullresFetchState.Fetching -> FetchingFromDriveOverlay(progress = state.progress)
                                        is FullresFetchState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                                            Text(state.message, modifier = Modifier.padding(16.dp), color = Color.Red.copy(alpha = 0.9f))
                                        }
                                        else -> FetchingFromDriveOverlay(progress = 0f)
                                    }
                                }
                            }
                        }
                    } else if (item.isVideo) {
                        val videoUrl = resolveRemoteDisplayUrl(item, item.fullImageUrl)
                        val proxyUrl = resolveRemoteDisplayUrl(item, item.videoProxyUrl)
                        val thumbForVideo = resolveRemoteDisplayUrl(item, item.thumbnailUrl)
                        if (isOffline && !proxyUrl.startsWith("file://") && !videoUrl.startsWith("file://")) {
                            PageZoomableContent(isCurrentPage, { currentPageScale.floatValue = it }, Modifier.fillMaxSize()) {
                                ImageViewerOfflinePlaceholderContent(
                                    thumbStill = thumbForVideo,
                                    stillContentScale = stillContentScale,
                                )()
                            }
                        } else {
                            PageZoomableContent(isCurrentPage, { currentPageScale.floatValue = it }, Modifier.fillMaxSize()) {
                                ImageViewerRemoteVideoContent(
                                    resolvedFull = videoUrl,
                                    resolvedProxy = proxyUrl,
                                    resolvedThumb = thumbForVideo,
                                    contentFillScreen = contentFillScreen,
                                    mediaActive = allowPagerMedia,
                                )()
                            }
                        }
                    } else {
                        // The context is read here in composable scope and passed down to the
                        // still loaders.
                        val context = LocalContext.current
                        val fullUrl = resolveRemoteDisplayUrl(item, item.fullImageUrl)
                        val thumbUrl = resolveRemoteDisplayUrl(item, item.thumbnailUrl)
                        // Offline, a remote image shows only if its full URL resolved to a local
                        // file. Otherwise only the thumbnail placeholder is shown.
                        if (isOffline && !fullUrl.startsWith("file://")) {
                            PageZoomableContent(isCurrentPage, { currentPageScale.floatValue = it }, Modifier.fillMaxSize()) {
                                OfflinePlaceholderContent(resolvedThumb = thumbUrl, stillContentScale = stillContentScale)
                            }
                        } else if (!useProgressiveRemoteStills) {
                            PageZoomableContent(isCurrentPage, { currentPageScale.floatValue = it }, Modifier.fillMaxSize()) {
                                ImageViewerStillSubcomposeContent(
                                    context = context,
                                    fullStill = fullUrl,
                                    item = item,
                                    stillContentScale = stillContentScale,
                                )()
                            }
                        } else {
                            PageZoomableContent(isCurrentPage, { currentPageScale.floatValue = it }, Modifier.fillMaxSize()) {
                                ImageViewerProgressiveFullresContent(
                                    context = context,
                                    item = item,
                                    thumbStill = thumbUrl,
                                    fullStill = fullUrl,
                                    stillContentScale = stillContentScale,
                                )()
                            }
                        }
                    }
                }
            }
        }
    }
}
