/*
 * Counts the items for an album detail view. Special albums use the size of the passed list, while
 * other albums load folder or memories-feed data from the view model and count that.
 */
package com.belvavan.backyapp

import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel

internal suspend fun countDetailItems(
    viewModel: GalleryViewModel,
    detailItems: List<GalleryItem>,
    selectedAlbum: MutableState<Album?>,
): Int {
    // The favorites, camera and search ids, and a missing album, return the list size at once. The
    // all-memories id gives null, and any other id is used as a folder name.
    val folder = when {
        selectedAlbum.value == null -> return detailItems.size
        selectedAlbum.value!!.id == "favorites" -> return detailItems.size
        selectedAlbum.value!!.id == "camera" -> return detailItems.size
        selectedAlbum.value!!.id == "search" -> return detailItems.size
        selectedAlbum.value!!.id == ALL_MEMORIES_FEED_ALBUM_ID -> null
        else -> selectedAlbum.value!!.id
    }
    if (folder != null) {
        // The count that comes back from the folder load is returned as it is.
        return viewModel.ensureAllFolderGalleryLoaded(folder)
    }
    viewModel.ensureAllMemoriesFeedLoaded()
    // Only remote items that sit in a real (non-default) folder are counted
    return viewModel.allMemoriesFeedItems.value
        .filterIsInstance<GalleryItem.Remote>()
        .count { remote ->
            val f = remote.folder
            !f.isNullOrBlank() && f != "default"
        }
}
