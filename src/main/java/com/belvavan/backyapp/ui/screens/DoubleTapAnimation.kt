/*
 * Animates a viewer's scale back to 1 and its X and Y offsets back to 0 at the same time, all with
 * the same tween.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchDoubleTapAnimations(
    animScale: Animatable<Float, AnimationVector1D>,
    doubleTapAnim: TweenSpec<Float>,
    animOffsetX: Animatable<Float, AnimationVector1D>,
    animOffsetY: Animatable<Float, AnimationVector1D>,
): Job {
    launch { animScale.animateTo(1f, doubleTapAnim) }
    launch { animOffsetX.animateTo(0f, doubleTapAnim) }
    // Only the Y-offset job is returned, so joining or cancelling it leaves the scale and X
    // animations running.
    return launch { animOffsetY.animateTo(0f, doubleTapAnim) }
}
