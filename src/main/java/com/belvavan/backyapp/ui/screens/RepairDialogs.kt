package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The menu's "Repair…" dialog: the user names a camera-roll item as kind:filename, and Repair
 * hands the trimmed text to [onRepairDevice] (blank text keeps the dialog open).
 */
@Composable
internal fun RepairDialog(
    repairInput: MutableState<String>,
    showRepairDialog: MutableState<Boolean>,
    onRepairDevice: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = { showRepairDialog.value = false },
        title = { Text("Repair a backed-up item") },
        text = { RepairInputField(repairInput)() },
        confirmButton = { RepairConfirmButton(onRepairDevice, repairInput, showRepairDialog)() },
        dismissButton = { RepairCancelButton(showRepairDialog)() },
    )
}

/**
 * The viewer's repair for one item: [blockReason] tells why a repair cannot run now (the button
 * then only closes); otherwise the button uploads the phone's copy again through [onRepair].
 */
@Composable
internal fun MediaRepairDialog(
    itemName: String,
    blockReason: String?,
    onRepair: () -> Unit,
    onDismiss: () -> Unit,
) {
    val canRepair = blockReason == null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(itemName) },
        text = { Text(blockReason ?: "Send the copy on this phone to your PC again, over the one it keeps?") },
        confirmButton = {
            TextButton(onClick = { if (canRepair) onRepair() else onDismiss() }) {
                with(RepairOrCloseLabel(canRepair)) { Content() }
            }
        },
        dismissButton = if (canRepair) ({ TextButton(onClick = onDismiss) { Text("Cancel") } }) else null,
    )
}
