package com.belvavan.backyapp

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.loadMoreFolderGallery

/**
 * When "Go to favorite in grid" is requested, ensure the favorite is in [detailGalleryItems]
 * for the grid; if not in loaded data but in a folder that hasMore, loads more. Clears pending
 * when it is not loaded and no more pages remain.
 */
internal class PendingFavoriteGridResolver(
    private val detailGalleryItems: List<GalleryItem>,
    private val viewModel: GalleryViewModel,
    private val pendingGoToFavoriteGridItem: MutableState<GalleryItem?>,
    private val selectedAlbum: MutableState<Album?>,
) {
    fun run() {
        val fav = pendingGoToFavoriteGridItem.value ?: return
        if (fav !is GalleryItem.Remote) return
        val albumId = selectedAlbum.value?.id ?: return
        // These albums are not searched or paged here.
        if (albumId == "favorites" || albumId == "camera" || albumId == ALL_MEMORIES_FEED_ALBUM_ID) return
        val inGrid = detailGalleryItems.any {
            it is GalleryItem.Remote &&
                it.filename == fav.filename &&
                (it.folder ?: "default") == (fav.folder ?: "default")
        }
        if (inGrid) return
        if (viewModel.hasMoreFolderItems(albumId)) {
            viewModel.loadMoreFolderGallery(albumId)
        } else if (detailGalleryItems.isNotEmpty()) {
            // Pending is cleared only when no pages remain and the list is non-empty. An empty
            // list keeps it for a later run.
            pendingGoToFavoriteGridItem.value = null
        }
    }
}
