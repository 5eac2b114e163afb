/*
 * Suspends while the horizontal offset animates back to zero with the given tween, removing any
 * offset.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateFavoritesSlideXToZero(
    favoritesSlideX: Animatable<Float, AnimationVector1D>,
    slideSpec: TweenSpec<Float>,
) {
    favoritesSlideX.animateTo(0f, slideSpec)
}
