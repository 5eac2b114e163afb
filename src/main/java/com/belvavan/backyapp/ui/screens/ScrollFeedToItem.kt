/*
 * Suspends until the given lazy list animates its scroll to the target index.
 */
package com.belvavan.backyapp.ui.screens

suspend fun scrollFeedToItem(
    feedListState: androidx.compose.foundation.lazy.LazyListState,
    target: Int,
) {
    feedListState.animateScrollToItem(target)
}
