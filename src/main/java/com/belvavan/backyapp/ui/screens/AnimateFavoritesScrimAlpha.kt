/*
 * Suspends while the scrim alpha animates to 0.92 with the caller's tween, returning when that
 * animation ends or is cancelled.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateFavoritesScrimAlpha(
    favoritesScrimAlpha: Animatable<Float, AnimationVector1D>,
    slideSpec: TweenSpec<Float>,
) {
    favoritesScrimAlpha.animateTo(
        targetValue = 0.92f,
        animationSpec = slideSpec
    )
}
