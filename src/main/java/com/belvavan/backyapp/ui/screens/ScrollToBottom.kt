/*
 * Asks the caller to prepare the media, waits until the grid holds the leading items plus all
 * media, then animates to the last item.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

suspend fun scrollToBottom(
    prepareScrollToBottom: suspend () -> Int,
    mediaGridStartIndex: Int,
    gridState: LazyGridState
) {
    val mediaCount = prepareScrollToBottom()
    if (mediaCount <= 0) return

    val expectedGridCount = mediaGridStartIndex + mediaCount
    val lastIndex = expectedGridCount - 1

    // For example, a start index of 2 and a count of 10 wait for 12 items before scrolling to
    // index 11.
    snapshotFlow { gridState.layoutInfo.totalItemsCount }
        .first { it >= expectedGridCount }

    gridState.animateScrollToItem(lastIndex)
}
