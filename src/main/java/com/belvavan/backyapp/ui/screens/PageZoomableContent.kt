package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Scale a double tap zooms in to. */
private const val DOUBLE_TAP_ZOOM_SCALE = 2.5f

/**
 * One viewer page that can be pinch-zoomed (1x to 5x), panned while zoomed, and double-tapped to
 * zoom in on the tapped point or back out. The offset is kept in scaled pixels, so the content is
 * translated by offset / scale and follows the finger one to one. A page that stops being the
 * current one returns to 1x; the current page reports its scale through [onScaleChanged], which the
 * pager reads to stop swiping while zoomed.
 */
@Composable
internal fun PageZoomableContent(
    isCurrentPage: Boolean,
    onScaleChanged: (Float) -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val doubleTapTarget = remember { mutableStateOf<ViewerDoubleTapTarget?>(null) }
    val isDoubleTapAnimating = remember { mutableStateOf(false) }
    // Where the last double tap landed, relative to the page's centre.
    val doubleTapFromCentre = remember { mutableStateOf(Offset.Zero) }
    val animScale = remember { Animatable(1f) }
    val animOffsetX = remember { Animatable(0f) }
    val animOffsetY = remember { Animatable(0f) }
    val doubleTapAnim: TweenSpec<Float> = remember { tween(durationMillis = 250) }
    val currentOnScaleChanged by rememberUpdatedState(onScaleChanged)
    // One handler for the page's lifetime, so recomposition never restarts a gesture in progress.
    val zoomPanHandler = remember {
        gestureModifierHandler(scale, doubleTapTarget, isDoubleTapAnimating, { currentOnScaleChanged(it) }, offset)
    }

    LaunchedEffect(isCurrentPage) {
        if (isCurrentPage) {
            onScaleChanged(scale.floatValue)
        } else {
            doubleTapTarget.value = null
            scale.floatValue = 1f
            offset.value = Offset.Zero
        }
    }

    // Runs the double-tap animation on the Animatables, then writes the end values back. A pinch
    // clears the target, which cancels this run; the values reached so far are kept.
    LaunchedEffect(doubleTapTarget.value) {
        val target = doubleTapTarget.value ?: return@LaunchedEffect
        animScale.snapTo(scale.floatValue)
        animOffsetX.snapTo(offset.value.x)
        animOffsetY.snapTo(offset.value.y)
        isDoubleTapAnimating.value = true
        try {
            coroutineScope {
                when (target) {
                    ViewerDoubleTapTarget.ZoomOut ->
                        launchDoubleTapAnimations(animScale, doubleTapAnim, animOffsetX, animOffsetY)

                    ViewerDoubleTapTarget.ZoomIn -> {
                        // Translation (offset / scale) that keeps the tapped point where it is.
                        val translation = doubleTapFromCentre.value * (1f - DOUBLE_TAP_ZOOM_SCALE)
                        launch { animScale.animateTo(DOUBLE_TAP_ZOOM_SCALE, doubleTapAnim) }
                        launch { animOffsetX.animateTo(translation.x * DOUBLE_TAP_ZOOM_SCALE, doubleTapAnim) }
                        launch { animOffsetY.animateTo(translation.y * DOUBLE_TAP_ZOOM_SCALE, doubleTapAnim) }
                    }
                }
            }
            doubleTapTarget.value = null
        } finally {
            scale.floatValue = animScale.value
            offset.value = Offset(animOffsetX.value, animOffsetY.value)
            isDoubleTapAnimating.value = false
            currentOnScaleChanged(scale.floatValue)
        }
    }

    Box(
        modifier = modifier
            .clipToBounds()
            .pointerInput(Unit) {
                detectTapGestures(
                    onDoubleTap = { tap ->
                        doubleTapFromCentre.value = tap - Offset(size.width / 2f, size.height / 2f)
                        doubleTapTarget.value =
                            if (scale.floatValue > 1.08f) ViewerDoubleTapTarget.ZoomOut else ViewerDoubleTapTarget.ZoomIn
                    },
                )
            }
            .pointerInput(Unit, zoomPanHandler)
            .graphicsLayer {
                val s = if (isDoubleTapAnimating.value) animScale.value else scale.floatValue
                val o = if (isDoubleTapAnimating.value) Offset(animOffsetX.value, animOffsetY.value) else offset.value
                scaleX = s
                scaleY = s
                translationX = o.x / s
                translationY = o.y / s
            },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
