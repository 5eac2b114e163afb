/*
 * Calls the favorites or all-memories loader with false when the pager's current page matches that
 * feed's page.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.PagerState

internal fun loadPageFeeds(
    pagerState: PagerState,
    showOnboarding: Boolean,
    onLoadFavorites: (Boolean) -> Unit,
    onLoadAllMemoriesFeed: (Boolean) -> Unit
) {
    // Page 3 always matches; page 4 also matches while onboarding shows.
    if (pagerState.currentPage == 3 || (showOnboarding && pagerState.currentPage == 4)) {
        onLoadFavorites(false)
    }
    if (pagerState.currentPage == 0 || (showOnboarding && pagerState.currentPage == 1)) {
        onLoadAllMemoriesFeed(false)
    }
}
