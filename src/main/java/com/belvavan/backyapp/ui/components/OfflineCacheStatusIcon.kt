/*
 * Shows a 16 dp check-circle icon whose tint shows whether offline caching is on: a cached cell
 * gets a tinted icon that pulses in opacity, and an uncached one gets a dim, fixed,
 * semi-transparent white.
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun OfflineCacheStatusIcon(
    isCached: Boolean,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "offline-cache-icon")
    // The alpha moves linearly from 0.75 to 1.0 and back, 1200 ms each way, so one full pulse
    // takes 2.4 s.
    val pulse = transition.animateFloat(
        initialValue = 0.75f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "offline-cache-flicker",
    )

    val tint =
        if (isCached) {
            // Reading pulse.value during composition makes the icon recompose on each animation
            // frame to pick up the new alpha.
            Color(0xFF81C784).copy(alpha = pulse.value)
        } else {
            Color.White.copy(alpha = 0.35f)
        }

    Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = if (isCached) "Offline cache on" else "Offline cache off",
        modifier = modifier.size(16.dp),
        tint = tint,
    )
}
