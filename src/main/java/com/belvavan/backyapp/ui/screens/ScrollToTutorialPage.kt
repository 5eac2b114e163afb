package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

/** Scrolls the pager to page 1 while the main tutorial is on its first step. */
internal suspend fun scrollToTutorialPage(pagerState: PagerState, mainTutorialStep: MutableIntState) {
    // Any step other than 0 leaves the pager where it is. The call suspends until the scroll
    // animation finishes.
    if (mainTutorialStep.intValue == 0) {
        pagerState.animateScrollToPage(1)
    }
}
