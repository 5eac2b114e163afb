/*
 * Plays one confetti piece: after a delay based on its index, it drives progress linearly to 1
 * over 1100 ms and suspends until done.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.delay

private suspend fun confettiPieceAnimation(
    index: Int,
    progress: Animatable<Float, AnimationVector1D>,
) {
    // Stagger each piece by 8 ms per index
    delay(index * 8L)
    // For example, index 10 starts at 80 ms and ends near 1180 ms.
    progress.animateTo(1f, tween(durationMillis = 1100, easing = LinearEasing))
}
