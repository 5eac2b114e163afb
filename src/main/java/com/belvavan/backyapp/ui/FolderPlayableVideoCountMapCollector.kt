/*
 * Forwards each list of per-folder playable video counts downstream as a map from folder to cached
 * count.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.OfflineCacheFolderPlayableVideoCount
import kotlinx.coroutines.flow.FlowCollector

class FolderPlayableVideoCountMapCollector(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<List<OfflineCacheFolderPlayableVideoCount>> {

    override suspend fun emit(value: List<OfflineCacheFolderPlayableVideoCount>) {
        // If a folder appears more than once, associate keeps the last entry's count.
        collector.emit(
            value.associate { it.folder to it.cachedCount },
        )
    }
}
