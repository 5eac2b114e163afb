/*
 * Plays a one-shot heart burst at a point given in root coordinates, then calls a completion
 * callback. The full-size overlay records its own root position on layout and subtracts it, so all
 * drawing uses overlay-local coordinates. One launched effect runs the stages in order: the icon
 * pops while a ring expands and fades; after a pause, the icon grows and fades as 16 particles fly
 * outward with staggered starts. After a final wait, the effect invokes the callback. The canvas
 * and icon read the Animatable values while drawing, so they update each frame without separate
 * state.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Heart that pops bigger, then bursts into colored particles.
 * Position should be the heart's root-relative coords.
 */
@Composable
fun HeartBurstOverlay(
    position: Offset,
    size: Dp = 24.dp,
    onAnimationComplete: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val iconSizePx = with(density) { size.toPx() }

    // Stays zero until the first layout callback, so the first frame treats position as already
    // local; once onGloballyPositioned stores the real offset, recomposition corrects
    // relativePosition.
    var overlayOffsetInRoot by remember { mutableStateOf(Offset.Zero) }
    val relativePosition = position - overlayOffsetInRoot

    // Multi-stage pulse on the icon.
    val scale = remember { Animatable(1f) }
    val iconAlpha = remember { Animatable(1f) }
    val ringScale = remember { Animatable(0.4f) }
    val ringAlpha = remember { Animatable(0.85f) }
    val particleCount = 16
    val particleProgress = remember { List(particleCount) { Animatable(0f) } }
    // 0.017453292 is pi/180. Particle 0 points at 8 degrees, and particle 1 at 22.5 + 8 = 30.5
    // degrees.
    val particleAngles = remember {
        List(particleCount) { i ->
            val base = i * (360f / particleCount)
            // Evenly spaced directions, rotated by 8 degrees, in radians.
            (base + 8f) * 0.017453292f
        }
    }

    val palette = remember {
        listOf(
            Color(0xFFE53935), // red
            Color(0xFFFF5252), // red accent
            Color(0xFFFF8A80), // light red
            Color(0xFFFF6E9C), // pink
            Color(0xFFFF4081), // pink accent
        )
    }

    // Keyed on Unit, so the sequence runs once per entry into composition; a new position does not
    // restart it.
    LaunchedEffect(Unit) {
        // Waits for both children: the ring takes 280 + 220 = 500 ms, and the icon takes its
        // spring plus 130 ms.
        coroutineScope {
            launch {
                scale.animateTo(1.55f, spring(dampingRatio = 0.42f, stiffness = 520f))
                scale.animateTo(1.75f, tween(130))
            }
            launch {
                ringScale.animateTo(1.0f, tween(280, easing = FastOutSlowInEasing))
                ringAlpha.animateTo(0f, tween(220))
            }
        }
        delay(260)
        coroutineScope {
            launch { scale.animateTo(2.6f, tween(360, easing = FastOutSlowInEasing)) }
            launch { iconAlpha.animateTo(0f, tween(360)) }
            // Each particle starts 10 ms after the previous one, so particle 15 begins at 150 ms
            // and finishes at 670 ms, and this scope lasts that long.
            particleProgress.forEachIndexed { index, anim ->
                launch {
                    delay(index * 10L)
                    anim.animateTo(1f, tween(520, easing = LinearEasing))
                }
            }
        }
        // Runs only after every particle has finished, so the callback fires once, about 540 ms
        // later.
        delay(540)
        onAnimationComplete()
    }

    Box(
        modifier = modifier.fillMaxSize().onGloballyPositioned { coordinates ->
            overlayOffsetInRoot = coordinates.positionInRoot()
        }
    ) {
        // The ring radius is 1.1 icon widths times ringScale, so it grows from 0.44 to 1.1 icon
        // widths.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Expanding ring behind the icon.
            drawCircle(
                color = palette[0].copy(alpha = ringAlpha.value),
                radius = 1.1f * iconSizePx * ringScale.value,
                center = relativePosition,
                style = Stroke(width = 3.5f)
            )

            // Colorful particle explosion.
            for (i in 0 until particleCount) {
                val prog = particleProgress[i].value
                // Skips particles whose stagger delay has not yet elapsed, so they are not drawn
                // resting at the 18 px start radius.
                if (prog <= 0f) continue
                val angle = particleAngles[i]
                // At prog 0.5: distance 83 px, alpha 0.55, radius 5.075 px. At prog 1: distance
                // 148 px, alpha 0.1, radius 3.15 px.
                val distance = 130f * prog + 18f
                val x = relativePosition.x + cos(angle) * distance
                val y = relativePosition.y + sin(angle) * distance
                val alpha = (1f - prog * 0.9f).coerceIn(0f, 1f)
                val radius = ((1f - prog * 0.55f) * 7f).coerceAtLeast(2f)
                drawCircle(
                    color = palette[i % palette.size].copy(alpha = alpha),
                    radius = radius,
                    center = Offset(x, y)
                )
            }
        }

        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = null,
            modifier = Modifier
                .offset {
                    // Shifts the top-left corner back by half the icon size so the icon is
                    // centered on relativePosition; the centered transform origin keeps it
                    // centered while scaled.
                    IntOffset(
                        x = (relativePosition.x - iconSizePx / 2).roundToInt(),
                        y = (relativePosition.y - iconSizePx / 2).roundToInt()
                    )
                }
                .size(size)
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                    alpha = iconAlpha.value
                    transformOrigin = TransformOrigin.Center
                },
            tint = palette[0]
        )
    }
}
