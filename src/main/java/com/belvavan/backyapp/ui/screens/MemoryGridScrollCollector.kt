/*
 * Reports settled scroll positions to a callback and ignores values emitted while scrolling.
 */
package com.belvavan.backyapp.ui.screens

import kotlinx.coroutines.flow.FlowCollector

private class MemoryGridScrollCollector(
    private val onMemoryGridScrollChanged: (String, Int, Int) -> Unit,
    private val effectiveSelectedMemoryFolderId: String
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val (index, offset, scrolling) = value
        if (!scrolling) {
            // Each position is tagged with the folder id fixed at construction, so reporting for
            // another folder needs another collector.
            onMemoryGridScrollChanged(effectiveSelectedMemoryFolderId, index, offset)
        }
    }
}
