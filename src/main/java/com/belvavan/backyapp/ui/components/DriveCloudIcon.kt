/*
 * Draws a small tappable cloud icon whose look follows the given DriveStatus. An infinite
 * transition always runs and yields an alpha between 0.75 and 1.0, but only the Connected state
 * uses it, tinting a green Cloud icon. Any other state shows a fully opaque white CloudOff. Taps
 * go straight to the caller's onClick.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.DriveStatus

/** Tappable cloud button (pulsing green and larger = connected, smaller white cloud-off = not connected). */
@Composable
fun DriveCloudIcon(
    status: DriveStatus,
    onClick: () -> Unit,
) {
    // Pulse the alpha back and forth while connected
    val infiniteTransition = rememberInfiniteTransition()
    // Each leg takes 1200 ms with linear easing, and Reverse plays 0.75→1.0 then 1.0→0.75, so one
    // full pulse lasts 2400 ms. The animation keeps running when disconnected, but its value is
    // ignored.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.75f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        )
    )
    val isConnected = status is DriveStatus.Connected
    val alpha = if (isConnected) pulseAlpha else 1.0f
    val iconColor = if (isConnected) Color(0xFF81C784).copy(alpha = alpha) else Color.White
    // The size modifier sets the IconButton itself to 16.dp or 14.dp, so the connected icon draws
    // larger.
    val iconSize = if (isConnected) 16.dp else 14.dp

    IconButton(
        onClick = onClick,
        modifier = Modifier.size(iconSize),
    ) {
        // The content description changes with the state, so accessibility services report the
        // connection as well.
        Icon(
            imageVector = if (isConnected) Icons.Default.Cloud else Icons.Default.CloudOff,
            contentDescription = if (isConnected) "Google Drive connected" else "Google Drive not connected",
            tint = iconColor,
        )
    }
}
