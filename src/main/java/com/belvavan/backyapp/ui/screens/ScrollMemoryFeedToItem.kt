/*
 * Suspends while animating the given lazy list's scroll to the target item index.
 */
package com.belvavan.backyapp.ui.screens

suspend fun scrollMemoryFeedToItem(
    feedListState: androidx.compose.foundation.lazy.LazyListState,
    target: Int,
) {
    feedListState.animateScrollToItem(target)
}
