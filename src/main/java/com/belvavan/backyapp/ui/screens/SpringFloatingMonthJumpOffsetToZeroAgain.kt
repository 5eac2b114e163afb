package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun springFloatingMonthJumpOffsetToZeroAgain(offsetY: Animatable<Float, AnimationVector1D>) {
    // Uses the same spring as springFloatingMonthJumpOffsetToZero; change both together to keep
    // the motion identical.
    offsetY.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow,
        ),
    )
}
