/*
 * Collects a boolean signal and requests another feed page each time it is true while fewer items
 * are loaded than the total count.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem
import kotlinx.coroutines.flow.FlowCollector

private class MemoriesFeedLoadTrigger(
    private val feedItems: List<GalleryItem>,
    private val allMemoriesFeedTotalCount: Int,
    private val onLoadMoreAllMemoriesFeed: () -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && feedItems.size < allMemoriesFeedTotalCount) {
            onLoadMoreAllMemoriesFeed()
        }
    }
}
