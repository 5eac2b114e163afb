/*
 * Pairs a remote gallery item with its album and an index as one inline photo value.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem

internal data class MemoryInlinePhoto(
    val album: Album,
    val item: GalleryItem.Remote,
    val index: Int,
)
