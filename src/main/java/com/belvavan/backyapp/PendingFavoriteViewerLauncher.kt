/*
 * Opens the image viewer on a pending favorite by finding its position in the given detail list,
 * and requests more folder items when it is missing. Each call either asks for one more page and
 * keeps the item pending for a later call, or sets the index, bumps the viewer session counter,
 * shows the viewer and clears the pending item.
 */
package com.belvavan.backyapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.loadMoreFolderGallery

/**
 * When a favorite is pending, finds its index in [detailGalleryItems] and opens the Detail
 * viewer. Loads more pages if the target hasn't been loaded yet.
 */
internal class PendingFavoriteViewerLauncher(
    private val detailGalleryItems: List<GalleryItem>,
    private val viewModel: GalleryViewModel,
    private val pendingGoToFavoriteItem: MutableState<GalleryItem?>,
    private val selectedAlbum: MutableState<Album?>,
    private val backedUpFileMap: State<Map<Long, String>>,
    private val selectedMediaIndex: MutableIntState,
    private val imageViewerSession: MutableIntState,
    private val showImageViewer: MutableState<Boolean>,
) {
    fun run() {
        val fav = pendingGoToFavoriteItem.value ?: return
        // An empty list returns without clearing the pending item, so a later call with loaded
        // items can still open it.
        if (detailGalleryItems.isEmpty()) return
        val albumId = selectedAlbum.value?.id
        var foundIndex = 0
        if (fav is GalleryItem.Remote) {
            foundIndex = when (albumId) {
                "camera" -> {
                    val remoteIndex = detailGalleryItems.indexOfFirst { it is GalleryItem.Remote && (it.id == fav.id || it.filename == fav.filename) }
                    if (remoteIndex >= 0) {
                        remoteIndex
                    } else {
                        // In the camera album, a favorite with no matching remote entry is matched
                        // to a local item whose id maps to the favorite's filename in the
                        // backed-up file map.
                        val map = backedUpFileMap.value
                        detailGalleryItems.indexOfFirst { it is GalleryItem.Local && map[it.id] == fav.filename }
                    }
                }
                ALL_MEMORIES_FEED_ALBUM_ID -> detailGalleryItems.indexOfFirst {
                    it is GalleryItem.Remote && it.id == fav.id && it.folder == fav.folder
                }
                else -> detailGalleryItems.indexOfFirst {
                    it is GalleryItem.Remote && (it.id == fav.id || it.filename == fav.filename)
                }
            }
            if (foundIndex < 0 && albumId != null && albumId != "camera" && albumId != "favorites" &&
                albumId != ALL_MEMORIES_FEED_ALBUM_ID && viewModel.hasMoreFolderItems(albumId)
            ) {
                viewModel.loadMoreFolderGallery(albumId)
                return
            }
        }
        // A favorite that is not remote opens at index 0, and so does a remote one that was not
        // found when no more pages can load; for example, a foundIndex of -1 becomes 0.
        selectedMediaIndex.intValue = foundIndex.coerceAtLeast(0)
        imageViewerSession.intValue++
        showImageViewer.value = true
        pendingGoToFavoriteItem.value = null
    }
}
