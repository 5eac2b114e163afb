/*
 * Draws the delete icon in white, or greyed out when the item is an orphan that cannot be deleted.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class DeleteIcon(
    private val isOrphanForDelete: Boolean,
    private val canDeleteOrphan: Boolean
) {
    @Composable
    fun Content() {
                            // The icon is gray only when both conditions hold, so a non-orphan
                            // item is white whatever canDeleteOrphan says.
                            Icon(
                                Icons.Filled.Delete,
                                contentDescription = "Delete",
                                tint = if (isOrphanForDelete && !canDeleteOrphan) Color.Gray else Color.White
                            )
    }
}
