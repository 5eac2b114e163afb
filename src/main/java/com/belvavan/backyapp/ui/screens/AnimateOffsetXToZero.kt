/*
 * Suspends until the horizontal offset animation reaches zero, using the caller's double-tap tween
 * spec.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateOffsetXToZero(
    animOffsetX: Animatable<Float, AnimationVector1D>,
    doubleTapAnim: TweenSpec<Float>,
) {
    // Returns once the target is reached.
    animOffsetX.animateTo(targetValue = 0f, animationSpec = doubleTapAnim)
}
