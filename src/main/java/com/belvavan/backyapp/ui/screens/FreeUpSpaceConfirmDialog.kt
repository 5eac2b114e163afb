/*
 * Builds a confirmation dialog whose text and buttons switch on itemCount. A positive count offers
 * Free up (onConfirm) and Cancel; otherwise a single OK only dismisses.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Asks before the backed-up copies leave the phone: [itemCount] items of [bytes] in all. With
 * nothing to free it only says so.
 */
@Composable
internal fun FreeUpSpaceConfirmDialog(
    itemCount: Int,
    bytes: Long,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The size comes from formatDiskSize, e.g. 1536 bytes reads 1.5 KB. A count of zero or less
    // drops the dismiss button by passing null, and tapping outside always calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Free up space") },
        text = {
            Text(
                if (itemCount > 0) {
                    "Delete $itemCount backed-up photos and videos (${formatDiskSize(bytes)}) from this phone? " +
                        "They stay on your PC."
                } else {
                    "Nothing on this phone is backed up yet."
                }
            )
        },
        confirmButton = {
            if (itemCount > 0) TextButton(onClick = onConfirm) { Text("Free up") }
            else TextButton(onClick = onDismiss) { Text("OK") }
        },
        dismissButton = if (itemCount > 0) ({ TextButton(onClick = onDismiss) { Text("Cancel") } }) else null,
    )
}
