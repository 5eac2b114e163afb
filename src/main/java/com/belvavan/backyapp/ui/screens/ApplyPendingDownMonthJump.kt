/*
 * Finishes a pending downward jump of some months through the feed, using two shared int states
 * for the month count and the start anchor index. If the target anchor is loaded, it scrolls there
 * with a tap haptic and clears both states. Otherwise it asks for another page, or, with no pages
 * left, settles on the last anchor.
 */
package com.belvavan.backyapp.ui.screens

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

private suspend fun applyPendingDownMonthJump(
    monthAnchors: List<Pair<String, Int>>,
    view: View,
    feedListState: LazyListState,
    hasMoreFeedPages: Boolean,
    onLoadMoreAllMemoriesFeed: () -> Unit,
    pendingDownMonthJumpMonths: MutableIntState,
    pendingDownMonthJumpStartAnchor: MutableIntState,
) {
    val pending = pendingDownMonthJumpMonths.intValue
    val startAnchor = pendingDownMonthJumpStartAnchor.intValue
    // Zero or fewer months, or a start index of -1 (the cleared value), means no jump is pending.
    if (pending <= 0 || startAnchor < 0) return
    val target = startAnchor + pending
    when {
        target <= monthAnchors.lastIndex -> {
            val item = monthAnchors[target].second
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            feedListState.animateScrollToItem(index = item)
            pendingDownMonthJumpMonths.intValue = 0
            pendingDownMonthJumpStartAnchor.intValue = -1
        }
        // Both states stay set here, so calling again after the page arrives can still reach the
        // target anchor.
        hasMoreFeedPages -> {
            onLoadMoreAllMemoriesFeed()
        }
        else -> {
            // No more pages to load: settle on the last available month anchor.
            monthAnchors.lastOrNull()?.second?.let { lastItem ->
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                feedListState.animateScrollToItem(index = lastItem)
            }
            pendingDownMonthJumpMonths.intValue = 0
            pendingDownMonthJumpStartAnchor.intValue = -1
        }
    }
}
