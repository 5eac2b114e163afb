/*
 * Suspends while the scale animates to 0.86 with the given tween; a later animateTo on the same
 * Animatable cancels it.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateFavoritesSlideScale(
    favoritesSlideScale: Animatable<Float, AnimationVector1D>,
    slideSpec: TweenSpec<Float>,
) {
    favoritesSlideScale.animateTo(
        targetValue = 0.86f,
        animationSpec = slideSpec
    )
}
