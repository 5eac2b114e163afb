/*
 * Animates to the target page, then clears memories search unless the target is the memories page.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToTargetPage(
    pagerState: PagerState,
    targetPage: Int,
    showOnboarding: Boolean,
    memoriesSearchActive: MutableState<Boolean>
) {
    pagerState.animateScrollToPage(targetPage)
    // With onboarding, target 2 clears search.
    val memoriesPage = if (showOnboarding) 3 else 2
    if (targetPage != memoriesPage) memoriesSearchActive.value = false
}
