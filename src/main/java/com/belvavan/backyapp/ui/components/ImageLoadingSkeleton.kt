/*
 * Draws an animated loading placeholder: a repeating phase from 0 to 1 slides a translucent
 * diagonal gradient band across a solid base that fills the whole available area.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Shimmer placeholder — dark base with a lighter sheen sweeping across it.
 */
private val SkeletonBase = Color(0xFF141414)

private val SkeletonSheen = Color(0xFF303030)

@Composable
fun ImageLoadingSkeleton(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "imageLoadingSkeleton")
    // The phase rises linearly over 1250 ms and then restarts at 0, so the sweep always runs left
    // to right and jumps back to the start.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1250, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerPhase",
    )
    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(SkeletonBase)
        // The band is 42% of the width but never narrower than 24 px, so even small cells show a
        // visible sheen.
        val sheenW = (w * 0.42f).coerceAtLeast(24f)
        val travel = w + 2f * sheenW
        // The travel distance lets the band start and end fully off-canvas: for w=100, sheenW=42
        // and travel=184, so x0 runs from -42 at phase 0 to 142 at phase 1.
        val x0 = -sheenW + phase * travel
        val brush = Brush.linearGradient(
            colors = listOf(
                Color.Transparent,
                SkeletonSheen.copy(alpha = 0.5f),
                Color.Transparent,
            ),
            start = Offset(x0, 0f),
            end = Offset(x0 + sheenW, h),
        )
        drawRect(brush = brush)
    }
}
