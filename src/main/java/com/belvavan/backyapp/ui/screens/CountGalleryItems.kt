/*
 * Returns the number of gallery items, which is just the list size.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem

suspend fun countGalleryItems(galleryItems: List<GalleryItem>): Int {
    return galleryItems.size
}
