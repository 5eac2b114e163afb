/*
 * When inline photos are shown, passes each read-only album's id to the callback, in list order.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.Album

internal suspend fun ensureMemoryAlbumGalleries(
    showInlinePhotosSection: Boolean,
    readOnlyAlbums: List<Album>,
    onEnsureMemoryAlbumGallery: (String) -> Unit
) {
    if (!showInlinePhotosSection) return
    readOnlyAlbums.forEach { onEnsureMemoryAlbumGallery(it.id) }
}
