package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * "Free up space" entry of the overflow menu. [boundsCaptureModifier] reports the row's bounds to
 * the tutorial, which spotlights this row.
 */
@Composable
internal fun ColumnScope.FreeUpSpaceTutorialMenuRow(boundsCaptureModifier: Modifier, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text("Free up space") },
        onClick = onClick,
        modifier = boundsCaptureModifier,
        leadingIcon = { Icon(Icons.Filled.CleaningServices, contentDescription = null) },
    )
}
