/*
 * Suspends while watching a lazy list's layout and asks for more of the memories feed once the
 * last visible row nears the end while fewer items are loaded than the total.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.snapshotFlow

import com.belvavan.backyapp.data.GalleryItem

suspend fun observeLoadMore(
    feedListState: androidx.compose.foundation.lazy.LazyListState,
    feedItems: List<GalleryItem>,
    allMemoriesFeedTotalCount: Int,
    onLoadMoreAllMemoriesFeed: () -> Unit,
) {
    snapshotFlow {
        val lastVisibleIndex =
            feedListState.layoutInfo.visibleItemsInfo
                .lastOrNull()
                ?.index ?: 0
        // For example, a total of 50 triggers once the last visible index reaches 44, and the flow
        // emits again only when this flag changes.
        val total = feedListState.layoutInfo.totalItemsCount

        // True once the last visible item is within the final 6 items of the list.
        total > 0 && lastVisibleIndex >= total - 6
    }
        .collect { shouldLoadMore ->
            if (!shouldLoadMore) return@collect
            if (feedItems.size < allMemoriesFeedTotalCount) {
                onLoadMoreAllMemoriesFeed()
            }
        }
}
