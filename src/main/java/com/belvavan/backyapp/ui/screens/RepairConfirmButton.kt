/*
 * Renders a confirm button that sends the trimmed repair input to onRepairDevice, then closes the
 * dialog and empties the input.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RepairConfirmButton(
    private val onRepairDevice: (String) -> Unit,
    private val repairInput: MutableState<String>,
    private val showRepairDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val onClick =
            remember(onRepairDevice) {
                {
                    // Blank or whitespace-only input does nothing, so the dialog stays open. For
                    // example, " image:a.jpg " is sent as "image:a.jpg".
                    if (repairInput.value.isNotBlank()) {
                        onRepairDevice(repairInput.value.trim())
                        showRepairDialog.value = false
                        repairInput.value = ""
                    }
                }
            }
        TextButton(onClick = onClick) {
            Text("Repair")
        }
    }
}
