/*
 * Suspends until cancelled, observing the pager's current page and handing each changed index to
 * the callback through PageChangeCollector.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow

internal suspend fun collectAlbumsPage(
    pagerState: PagerState,
    onAlbumsPageChanged: (Int) -> Unit
) {
    snapshotFlow { pagerState.currentPage }.collect(PageChangeCollector(onAlbumsPageChanged))
}
