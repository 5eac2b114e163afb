/*
 * Handles a tap on a face cluster: in selection mode it toggles the cluster's id in shared
 * selection state capped at two ids; otherwise it forwards the cluster to the click callback.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.FaceCluster

private class FaceClickAction(
    private val selectionMode: Boolean,
    private val cluster: FaceCluster,
    private val onFaceClick: (FaceCluster) -> Unit,
    private val selectedIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) {
            // Adding to a full set does nothing: plus appends the new id last, so {1, 2} tapped
            // with 3 stays {1, 2} after take(2).
            selectedIds.value = if (selectedIds.value.contains(cluster.clusterId)) {
                selectedIds.value - cluster.clusterId
            } else {
                (selectedIds.value + cluster.clusterId).take(2).toSet()
            }
            return
        }
        onFaceClick(cluster)
    }
}
