package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Animates one confetti piece's progress linearly to 1 after a delay staggered by [index]. */
internal suspend fun smallConfettiPiece(index: Int, anim: Animatable<Float, AnimationVector1D>) {
    // Staggers the start: index 10 begins after 150 ms and finishes at 850 ms. Every piece runs
    // 700 ms linearly.
    delay(index * 15L)
    anim.animateTo(
        1f,
        tween(durationMillis = 700, easing = LinearEasing),
    )
}
