/*
 * Starts three concurrent coroutines in the receiver scope that move the offset left, shrink the
 * scale to 0.86 and raise the scrim alpha to 0.92, all with one shared tween.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun CoroutineScope.launchFavoritesOut(
    favoritesSlideX: Animatable<Float, AnimationVector1D>,
    slideDistancePx: Float,
    slideSpec: TweenSpec<Float>,
    favoritesSlideScale: Animatable<Float, AnimationVector1D>,
    favoritesScrimAlpha: Animatable<Float, AnimationVector1D>,
): Job {
    // The offset and scale Jobs are not kept, so they can only be stopped by cancelling the scope.
    launch {
        animateFavoritesSlideX(
            favoritesSlideX = favoritesSlideX,
            slideDistancePx = slideDistancePx,
            slideSpec = slideSpec,
        )
    }
    launch {
        animateFavoritesSlideScale(
            favoritesSlideScale = favoritesSlideScale,
            slideSpec = slideSpec,
        )
    }
    // Only the scrim Job is returned; joining it waits for the scrim alone.
    return launch {
        animateFavoritesScrimAlpha(
            favoritesScrimAlpha = favoritesScrimAlpha,
            slideSpec = slideSpec,
        )
    }
}
