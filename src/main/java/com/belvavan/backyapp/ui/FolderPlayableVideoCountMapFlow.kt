/*
 * Exposes a flow of folder-to-cached-count maps built from a flow of per-folder playable video
 * count lists.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.OfflineCacheFolderPlayableVideoCount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FolderPlayableVideoCountMapFlow(
    private val flow: Flow<List<OfflineCacheFolderPlayableVideoCount>>,
) : Flow<Map<String, Int>> {

    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        // Every collect subscribes to the source flow anew.
        flow.collect(FolderPlayableVideoCountMapCollector(collector))
    }
}
