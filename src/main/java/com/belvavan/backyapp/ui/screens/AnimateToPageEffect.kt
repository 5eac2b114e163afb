/*
 * Scrolls the pager with animation to the given page, and does so again each time the index
 * changes.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Animates the pager to [index]. */
@Composable
internal fun AnimateToPageEffect(index: Int, pagerState: PagerState) {
    // Only index is a key, so a new index cancels any scroll still running.
    LaunchedEffect(index) {
        pagerState.animateScrollToPage(index)
    }
}
