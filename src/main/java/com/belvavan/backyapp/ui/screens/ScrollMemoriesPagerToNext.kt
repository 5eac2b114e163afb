/*
 * Advances the pager one page, wrapping to page 0 after the last, then turns search off unless the
 * new page is 1, or 2 while onboarding shows.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

suspend fun scrollMemoriesPagerToNext(
    pagerState: PagerState,
    pageCount: Int,
    showOnboarding: Boolean,
    searchActive: MutableState<Boolean>,
) {
    val newTab = (pagerState.currentPage + 1) % pageCount
    pagerState.animateScrollToPage(newTab)
    if (newTab != 1 && (!showOnboarding || newTab != 2)) {
        searchActive.value = false
    }
}
