package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Asks before an item is deleted, shown while the viewer's or the item sheet's showDeleteConfirm is
 * set. "Yes" calls [onConfirm]; "Cancel", back or a tap outside calls [onDismiss].
 */
@Composable
internal fun DeleteConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete this item?") },
        confirmButton = { TextButton(onClick = onConfirm) { ImageViewerLabelYes() } },
        dismissButton = { TextButton(onClick = onDismiss) { ImageViewerLabelCancel() } },
    )
}
