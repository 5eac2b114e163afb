package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

import com.belvavan.backyapp.ui.components.galleryBottomNavTabForPagerPage

/** Pager page → bottom nav index; only update when page maps to a tab. */
internal fun syncBottomNavIndex(
    pagerState: PagerState,
    showOnboarding: Boolean,
    bottomNavSelectedIndex: MutableIntState
) {
    // A null tab leaves the index unchanged, so pages without a tab keep the last highlighted
    // item.
    galleryBottomNavTabForPagerPage(pagerState.currentPage, showOnboarding)?.let { tab ->
        bottomNavSelectedIndex.intValue = tab.index
    }
}
