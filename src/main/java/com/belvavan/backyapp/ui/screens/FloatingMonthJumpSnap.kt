package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snaps the vertical offset straight to the elastic value, without animating. */
internal class FloatingMonthJumpSnap(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val elastic: Float,
) {
    /**
     * snapTo cancels any animation running on offsetY before jumping to elastic.
     */
    suspend operator fun invoke() {
        offsetY.snapTo(elastic)
    }
}
