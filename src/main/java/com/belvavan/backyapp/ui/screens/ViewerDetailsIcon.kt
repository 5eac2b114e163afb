/*
 * Wraps a gray Visibility icon, labelled Details for screen readers, in a stored composable lambda
 * that can be passed wherever a slot is expected.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ViewerDetailsIcon {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Visibility,
            contentDescription = "Details",
            tint = Color.Gray
        )
    }

}
