/*
 * Starts background downloads for album cover images and favorite thumbnails that are not cached
 * yet. Nothing happens unless a remote host is known. For the camera roll and each remote folder,
 * it keeps only the preview URLs that start with "http" and launches one coroutine per cover slot
 * that still needs filling. Favorites are fetched one coroutine per item. Every fetch runs in the
 * view model's scope, so this call returns without waiting for any download.
 */
package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.discovery.DiscoveredServer
import kotlinx.coroutines.launch

internal class AlbumCoverRefresh(
    private val viewModel: GalleryViewModel,
) {
    operator fun invoke(
        cameraLocalItems: List<GalleryItem>,
        remoteAlbumItemsResolved: Map<String, List<GalleryItem>>,
        favoriteItems: List<GalleryItem>,
        remoteHost: DiscoveredServer?,
    ) {
        // Without a remote host nothing is fetched, not even for local camera items.
        if (remoteHost == null) return
        val cameraPreviewUrls = viewModel.firstTwoPreviewUrisFromItems(cameraLocalItems).filter { it.startsWith("http") }
        // A slot is fetched only when the user has not set it and the cache holds nothing for it.
        if (!viewModel.albumCoverCache.isUserSetSlot("camera", 0) &&
            viewModel.albumCoverCache.getCachedUri("camera", 0) == null &&
            cameraPreviewUrls.isNotEmpty()
        ) {
            viewModel.viewModelScope.launch { fetchCameraCoverSlot0(viewModel, cameraPreviewUrls) }
        }
        // Slot 1 also needs a second URL; with exactly one http URL, only slot 0 is requested.
        if (!viewModel.albumCoverCache.isUserSetSlot("camera", 1) &&
            viewModel.albumCoverCache.getCachedUri("camera", 1) == null &&
            cameraPreviewUrls.size >= 2
        ) {
            viewModel.viewModelScope.launch { fetchCameraCoverSlot1(viewModel, cameraPreviewUrls) }
        }
        // Remote folders follow the same two-slot rule, with the folder name as the cache key.
        for ((folder, items) in remoteAlbumItemsResolved) {
            val previewUrls = viewModel.firstTwoPreviewUrisFromItems(items).filter { it.startsWith("http") }
            if (!viewModel.albumCoverCache.isUserSetSlot(folder, 0) &&
                viewModel.albumCoverCache.getCachedUri(folder, 0) == null &&
                previewUrls.isNotEmpty()
            ) {
                viewModel.viewModelScope.launch { fetchFolderCoverSlot0(viewModel, folder, previewUrls) }
            }
            if (!viewModel.albumCoverCache.isUserSetSlot(folder, 1) &&
                viewModel.albumCoverCache.getCachedUri(folder, 1) == null &&
                previewUrls.size >= 2
            ) {
                viewModel.viewModelScope.launch { fetchFolderCoverSlot1(viewModel, folder, previewUrls) }
            }
        }
        for (item in favoriteItems.filterIsInstance<GalleryItem.Remote>()) {
            // Favorites with a blank desktop URL or a non-http thumbnail are skipped.
            if (item.desktopUrl.isBlank() || !item.thumbnailUrl.startsWith("http")) continue
            // Items with no folder share the "default" key, so the cache is looked up by folder
            // plus filename.
            val folder = item.folder ?: "default"
            if (viewModel.favoriteThumbnailCache.getCachedUri(folder, item.filename) != null) continue
            viewModel.viewModelScope.launch { fetchFavoriteThumbnail(viewModel, folder, item) }
        }
    }
}
