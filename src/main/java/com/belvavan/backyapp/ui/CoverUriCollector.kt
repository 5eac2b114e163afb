/*
 * Picks a cover image for a gallery list, preferring the first local non-video item's URI, else
 * the first remote non-video thumbnail, and emitting null when neither exists.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.GalleryItem
import kotlinx.coroutines.flow.FlowCollector

internal class CoverUriCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<List<GalleryItem>> {

    override suspend fun emit(
        value: List<GalleryItem>
    ) {
        val localItems = value
            .filterIsInstance<GalleryItem.Local>()

        // Remote items are only used when there are no local items at all.
        val finalValue = if (localItems.isNotEmpty()) {
            // A local list holding only videos yields null here, with no fallback to remote items.
            localItems
                .firstOrNull { !it.isVideo }
                ?.item
                ?.uri
                ?.toString()
        } else {
            value
                .asSequence()
                .filterIsInstance<GalleryItem.Remote>()
                .firstOrNull { !it.isVideo }
                ?.thumbnailUrl
        }

        collector.emit(finalValue)
    }

}
