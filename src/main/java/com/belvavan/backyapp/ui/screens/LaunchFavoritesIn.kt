/*
 * Starts two concurrent coroutines in the receiver scope that bring the horizontal offset and the
 * scrim alpha back to zero with one shared tween.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun CoroutineScope.launchFavoritesIn(
    favoritesSlideX: Animatable<Float, AnimationVector1D>,
    slideSpec: TweenSpec<Float>,
    favoritesScrimAlpha: Animatable<Float, AnimationVector1D>,
): Job {
    // This Job is not kept, so cancelling the returned Job leaves the offset animation running.
    launch {
        animateFavoritesSlideXToZero(
            favoritesSlideX = favoritesSlideX,
            slideSpec = slideSpec,
        )
    }
    // Only the scrim animation's Job is returned, so callers can join or cancel just that one.
    return launch {
        animateFavoritesScrimAlphaToZero(
            favoritesScrimAlpha = favoritesScrimAlpha,
            slideSpec = slideSpec,
        )
    }
}
