/*
 * Callback that passes its captured gallery item to the feed item open handler when invoked.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem

private class OpenAllMemoriesFeedItemAction(
    private val onOpenAllMemoriesFeedItem: (GalleryItem) -> Unit,
    private val item: GalleryItem,
) : () -> Unit {
    override fun invoke() {
        onOpenAllMemoriesFeedItem(item)
    }
}
