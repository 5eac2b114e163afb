/*
 * Shows three full-width text buttons for one face cluster, stacked in a padded column. Each
 * button writes to state owned by the caller and then sets longPressTarget to null. Only those
 * state writes carry the choice back out; the function returns nothing.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.FaceCluster

// Bottom sheet actions shown after a long press on a face cluster.
@Composable
internal fun ColumnScope.UniqueFacesSheetContent(
    cluster: FaceCluster,
    selectedIds: MutableState<Set<Long>>,
    longPressTarget: MutableState<FaceCluster?>,
    representativeTarget: MutableState<FaceCluster?>,
    faceNameInput: MutableState<String>,
    nameTarget: MutableState<FaceCluster?>
) {
    // Arrangement.spacedBy(0.dp) adds no gap between the buttons.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Replaces any existing selection with a set holding only this cluster's id, rather than
        // adding to it.
        TextButton(
            onClick = {
                selectedIds.value = setOf<Long>(cluster.clusterId)
                longPressTarget.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Select")
        }
        // Stores the cluster in representativeTarget for the caller to act on.
        TextButton(
            onClick = {
                representativeTarget.value = cluster
                longPressTarget.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Set representative")
        }
        // Fills faceNameInput with the current displayName before setting nameTarget, so the
        // rename input starts from the existing name.
        TextButton(
            onClick = {
                faceNameInput.value = cluster.displayName
                nameTarget.value = cluster
                longPressTarget.value = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Rename")
        }
    }
}
