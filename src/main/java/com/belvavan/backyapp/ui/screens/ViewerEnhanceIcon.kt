/*
 * Wraps a gray AutoAwesome icon, read out by screen readers as Enhance, in a stored composable
 * lambda for passing as a slot.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ViewerEnhanceIcon {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AutoAwesome,
            contentDescription = "Enhance",
            tint = Color.Gray
        )
    }

}
