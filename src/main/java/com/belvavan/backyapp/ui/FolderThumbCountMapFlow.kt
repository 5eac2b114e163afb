/*
 * Exposes a flow of folder-to-thumbnail-count maps by routing the source list flow through
 * FolderThumbCountMapCollector.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.OfflineCacheFolderThumbCount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FolderThumbCountMapFlow(
    private val flow: Flow<List<OfflineCacheFolderThumbCount>>,
) : Flow<Map<String, Int>> {

    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        // Every collect subscribes to the source flow anew.
        flow.collect(FolderThumbCountMapCollector(collector))
    }
}
