package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Jumps from Camera Roll to Feed on a long upward drag or fast upward fling.
 */
internal class SwipeUpToFeedConnection(
    hasOnboarding: Boolean,
    private val pagerState: PagerState,
    private val scope: CoroutineScope
) : NestedScrollConnection {
    // Feed and Camera Roll page indices shift by one when onboarding is present.
    internal val feedPage = if (hasOnboarding) 1 else 0
    private val cameraRollPage = if (hasOnboarding) 2 else 1
    var upDragAccum = 0f

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (pagerState.currentPage != cameraRollPage) {
            // Reset accumulated drag whenever Camera Roll is not the active page.
            upDragAccum = 0f
            return Offset.Zero
        }
        if (source == NestedScrollSource.Drag) {
            if (available.y < 0f) {
                // Dragging upward from Camera Roll starts feed transition.
                upDragAccum += -available.y
            } else if (available.y > 0f) {
                upDragAccum = 0f
            }
            // Upward drag must total over 120 px, e.g. 50 + 50 + 30 triggers; downward movement
            // resets it.
            if (upDragAccum > 120f) {
                // Require a deliberate swipe before jumping to Feed.
                upDragAccum = 0f
                scope.launch { pagerState.animateScrollToPage(feedPage) }
            }
        }
        // Returning zero consumes nothing, so scrolling still reaches children and the pager.
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // Negative y is upward; only flings faster than 900 px/s jump.
        val shouldJump = pagerState.currentPage == cameraRollPage && available.y < -900f
        // Cleared regardless, so a fling never leaves partial drag behind.
        upDragAccum = 0f
        if (shouldJump) {
            pagerState.animateScrollToPage(feedPage)
        }
        return Velocity.Zero
    }
}
