/*
 * Suspends until the zoom scale animation returns to 1, unscaled, using the caller's double-tap
 * tween spec.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateZoomScale(
    animScale: Animatable<Float, AnimationVector1D>,
    doubleTapAnim: TweenSpec<Float>,
) {
    animScale.animateTo(targetValue = 1f, animationSpec = doubleTapAnim)
}
