/*
 * Shows the filled camera glyph as a white icon fixed at 18 dp.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CameraIcon() {
    // A null content description marks the icon as decorative, so accessibility services announce
    // nothing for it.
    Icon(
        Icons.Default.CameraAlt,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White
    )
}
