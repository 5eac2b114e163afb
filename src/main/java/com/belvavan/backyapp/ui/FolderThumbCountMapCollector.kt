/*
 * Forwards each list of per-folder thumbnail counts downstream as a map from folder to cached
 * count.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.OfflineCacheFolderThumbCount
import kotlinx.coroutines.flow.FlowCollector

class FolderThumbCountMapCollector(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<List<OfflineCacheFolderThumbCount>> {

    override suspend fun emit(value: List<OfflineCacheFolderThumbCount>) {
        // A repeated folder keeps its last count.
        collector.emit(
            value.associate { it.folder to it.cachedCount },
        )
    }
}
