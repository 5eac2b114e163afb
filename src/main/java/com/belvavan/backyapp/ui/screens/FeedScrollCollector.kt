/*
 * Forwards a scroll position, as an index and an offset, to a callback, but only once scrolling
 * has stopped.
 */
package com.belvavan.backyapp.ui.screens

import kotlinx.coroutines.flow.FlowCollector

private class FeedScrollCollector(
    private val onFeedScrollChanged: (Int, Int) -> Unit
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val (index, offset, scrolling) = value
        // Values emitted mid-scroll are dropped.
        if (!scrolling) {
            onFeedScrollChanged(index, offset)
        }
    }
}
