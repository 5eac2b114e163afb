/*
 * On tap, stores the cluster as the long-press target only when manual merge is enabled; when it
 * is disabled, the shared state is left unchanged.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.FaceCluster

private class ManualMergeClickAction(
    private val enableManualMerge: Boolean,
    private val cluster: FaceCluster,
    private val longPressTarget: MutableState<FaceCluster?>
) : () -> Unit {
    override fun invoke() {
        if (enableManualMerge) longPressTarget.value = cluster
    }
}
