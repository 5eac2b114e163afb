package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Pinch-zoom and pan for a viewer page. A multi-touch gesture is always taken; a one-finger drag
 * is taken only while [canPan] says so, and is otherwise left unconsumed for the pager to swipe.
 * Each taken step reports its zoom factor and pan in pixels, then consumes the moved pointers.
 */
internal suspend fun PointerInputScope.detectViewerZoomPanGestures(
    canPan: () -> Boolean,
    onGesture: (zoomChange: Float, panChange: Offset, isMultiTouch: Boolean) -> Unit,
) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            // Someone else (the pager) already took this step, so the gesture is theirs.
            if (event.changes.any { it.isConsumed }) break
            val isMultiTouch = event.changes.count { it.pressed } > 1
            if (isMultiTouch || canPan()) {
                val zoomChange = event.calculateZoom()
                val panChange = event.calculatePan()
                if (zoomChange != 1f || panChange != Offset.Zero) {
                    onGesture(zoomChange, panChange, isMultiTouch)
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            }
        } while (event.changes.any { it.pressed })
    }
}
