/*
 * Starts a folder gallery load through the view model for the selected album, reading every input
 * from Compose state when run is called; the camera, favorites and all-memories albums are
 * skipped.
 */
package com.belvavan.backyapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.GalleryViewModel

/**
 * When a desktop folder is selected, loads its gallery. Favorites/All Memories/ Camera paths do nothing.
 * Respects [skipFolderGalleryReloadForFavoriteNav] when a cached list exists.
 */
internal class FolderGalleryLoader(
    private val viewModel: GalleryViewModel,
    private val selectedAlbum: MutableState<Album?>,
    private val skipFolderGalleryReloadForFavoriteNav: MutableState<Boolean>,
    private val folderGalleryItems: State<Map<String, List<GalleryItem>>>,
    private val discoveredDesktop: State<DiscoveredServer?>,
) {
    fun run() {
        val album = selectedAlbum.value
        if (album == null || album.id == "camera" || album.id == "favorites" ||
            album.id == ALL_MEMORIES_FEED_ALBUM_ID
        ) return
        // With the skip flag set, only a non-empty cached list for this album prevents the reload;
        // a missing or empty list still loads.
        if (skipFolderGalleryReloadForFavoriteNav.value &&
            (folderGalleryItems.value[album.id]?.isNotEmpty() == true)
        ) {
            return
        }
        // The URL is null when no desktop has been discovered.
        viewModel.loadFolderGallery(album.id, discoveredDesktop.value?.url())
    }
}
