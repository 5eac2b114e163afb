/*
 * Renders a cancel button that only sets showRepairDialog to false and leaves repairInput
 * untouched.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RepairCancelButton(
    private val showRepairDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // No key is needed because the lambda captures the state object, not its value.
        val onClick = remember { { showRepairDialog.value = false } }
        TextButton(onClick = onClick) {
            Text("Cancel")
        }
    }
}
