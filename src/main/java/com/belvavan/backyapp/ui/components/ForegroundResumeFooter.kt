/*
 * A Compose footer fades in and out with `state.visible`. It turns a clamped `state.progress` into
 * the width of a green fill inside a dim track, and shows `state.phaseLabel` below the track when
 * that label is not empty. Press events from the Surface's `clickable` go into a shared
 * interaction source, and the resulting pressed flag sets the track's height. A private shimmer
 * composable sweeps a translucent band across the fill, driven by an endlessly repeating 0-to-1
 * animation.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvavan.backyapp.ui.ForegroundResumeUiState

/**
 * Fixed bottom bar (navigation bar inset) with a thin resume-progress strip and a text line
 * stacked below. Display only: the click handler does nothing, presses only change the gauge's look.
 */
@Composable
internal fun ForegroundResumeFooter(
    state: ForegroundResumeUiState,
    modifier: Modifier = Modifier,
) {
    // The fade-in lasts 280 ms and the fade-out 420 ms. After the exit finishes, the content
    // leaves composition, so the remembered progress animation and shimmer start fresh the next
    // time the footer shows.
    AnimatedVisibility(
        visible = state.visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(280)),
        exit = fadeOut(animationSpec = tween(420)),
    ) {
        // Clamping keeps out-of-range input inside the track, so 1.4 becomes 1 and -0.2 becomes 0.
        // A new target eases there over 340 ms instead of jumping.
        val animatedProgress by animateFloatAsState(
            targetValue = state.progress.coerceIn(0f, 1f),
            animationSpec = tween(340),
            label = "resumeGauge",
        )
        // The source is remembered so that it survives recomposition. The `clickable` below
        // reports presses into it, and `pressed` feeds the track height. `indication = null` means
        // a press shows no ripple.
        val source = remember { MutableInteractionSource() }
        val pressed by source.collectIsPressedAsState()

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The translucent dark card (alpha 0xCC) holds the gauge and the label, and its whole
            // area is the press target.
            Surface(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = source,
                            indication = null,
                            onClick = { },
                        ),
                shape = RoundedCornerShape(7.dp),
                color = Color(0xCC121212),
                tonalElevation = 6.dp,
                shadowElevation = 12.dp,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Progress track; grows slightly while pressed.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(if (pressed) 5.dp else 3.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color.White.copy(alpha = 0.12f)),
                    ) {
                        // The fill's width is the animated fraction of the track width, so 0.5
                        // covers half the track. At 0 the fill has no width, and the shimmer
                        // inside it draws nothing.
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth(animatedProgress)
                                    .fillMaxHeight()
                                    .background(Color(0xFF4CAF50)),
                        ) {
                            // `matchParentSize` is only available in `BoxScope`, which is why the
                            // shimmer is declared as a `BoxScope` extension.
                            ForegroundResumeGaugeShimmer(modifier = Modifier.matchParentSize())
                        }
                    }
                    // An empty label hides the spacer and the text together, using
                    // `AnimatedVisibility`'s default enter and exit transitions.
                    AnimatedVisibility(visible = state.phaseLabel.isNotEmpty()) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = state.phaseLabel,
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                                color = Color(0xFFB0B0B0),
                                fontSize = 10.sp,
                                lineHeight = 12.sp,
                                maxLines = 2,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BoxScope.ForegroundResumeGaugeShimmer(
    modifier: Modifier = Modifier,
) {
    val infinite = rememberInfiniteTransition(label = "resume_footer_shimmer")
    // The value rises linearly from 0 to 1 over 1400 ms, then jumps back to 0, so the band always
    // moves left to right.
    val anim by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(1400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "resume_footer_shimmerPos",
    )
    Box(
        modifier =
            modifier.drawWithContent {
                // The children are drawn first so that the sheen sits on top of the green fill.
                drawContent()
                val sheen = Color.White.copy(alpha = 0.35f)
                val width = size.width
                val band = width * 0.25f
                // The gradient runs from one band-width left of `anim * width` to one band-width
                // right of it. For a width of 200 the band is 50: at anim 0 it spans -50..50, and
                // at anim 1 it spans 150..250, so the bright centre travels from edge to edge.
                val startX = anim * width - band
                val endX = anim * width + band
                val brush =
                    Brush.linearGradient(
                        colors = listOf(Color.Transparent, sheen, Color.Transparent),
                        start = Offset(startX, 0f),
                        end = Offset(endX, 0f),
                    )
                // The rectangle covers the whole box. Beyond the gradient's ends the default clamp
                // tiling repeats the transparent end colours, so only the band shows.
                drawRect(brush = brush)
            },
    )
}
