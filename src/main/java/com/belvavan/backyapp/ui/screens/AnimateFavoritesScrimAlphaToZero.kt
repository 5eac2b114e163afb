/*
 * Suspends while the scrim alpha animates back to zero with the given tween, returning when the
 * animation ends.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateFavoritesScrimAlphaToZero(
    favoritesScrimAlpha: Animatable<Float, AnimationVector1D>,
    slideSpec: TweenSpec<Float>,
) {
    favoritesScrimAlpha.animateTo(0f, slideSpec)
}
