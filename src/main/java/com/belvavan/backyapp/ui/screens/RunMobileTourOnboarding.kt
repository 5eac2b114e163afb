/*
 * Keeps the pager on page 0 during onboarding and, when onboarding ends, scrolls to page 1 and
 * shows the connected celebration once, recorded in shared preferences.
 */
package com.belvavan.backyapp.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal suspend fun runMobileTourOnboarding(
    showOnboarding: Boolean,
    pagerState: PagerState,
    mainMobileTourPrefs: SharedPreferences,
    prevShowOnboarding: MutableState<Boolean>,
    showConnectedCelebration: MutableState<Boolean>
) {
    // Keep the pager on the first page while onboarding is shown.
    if (showOnboarding && pagerState.currentPage != 0) {
        pagerState.animateScrollToPage(0)
    }
    // Only a true-to-false change runs this, using the value saved at the end of the previous
    // call.
    if (prevShowOnboarding.value && !showOnboarding) {
        pagerState.animateScrollToPage(1)
        if (!mainMobileTourPrefs.getBoolean("first_connect_celebration_shown_v1", false)) {
            showConnectedCelebration.value = true
            mainMobileTourPrefs.edit().putBoolean("first_connect_celebration_shown_v1", true)
                .apply()
        }
    }
    prevShowOnboarding.value = showOnboarding
}
