package com.belvavan.backyapp.ui.screens

/**
 * Suspends until the animated scroll to the target index finishes.
 */
suspend fun scrollMemoryFeedToItemBoxed(
    feedListState: androidx.compose.foundation.lazy.LazyListState,
    target: Int,
) {
    feedListState.animateScrollToItem(target)
}
