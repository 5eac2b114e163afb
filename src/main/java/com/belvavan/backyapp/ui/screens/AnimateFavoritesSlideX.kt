/*
 * Suspends while the horizontal offset animates to a point left of zero, using the given tween.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

internal suspend fun animateFavoritesSlideX(
    favoritesSlideX: Animatable<Float, AnimationVector1D>,
    slideDistancePx: Float,
    slideSpec: TweenSpec<Float>,
) {
    // The target is 55 percent of the distance, negated: a distance of 400 px gives -220.
    favoritesSlideX.animateTo(
        targetValue = -slideDistancePx * 0.55f,
        animationSpec = slideSpec
    )
}
