/*
 * Picks out the remote gallery items and hands them to the preheat callback, skipping the call
 * when there are none.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem

suspend fun preheatRemoteItems(galleryItems: List<GalleryItem>, onPreheatAlbumGrid: (List<GalleryItem.Remote>) -> Unit) {
    val remote = galleryItems.filterIsInstance<GalleryItem.Remote>()
    if (remote.isNotEmpty()) {
        onPreheatAlbumGrid(remote)
    }
}
