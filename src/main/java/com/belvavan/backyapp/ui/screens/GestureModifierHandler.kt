/*
 * Builds a pointer-input handler that writes zoom and pan gestures into shared viewer state. Each
 * gesture clears any pending double-tap target, updates the scale within the range 1 to 5, moves
 * the offset by the pan times the scale, and then reports the new scale.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun gestureModifierHandler(
    scale: MutableFloatState,
    doubleTapTarget: MutableState<ViewerDoubleTapTarget?>,
    isDoubleTapAnimating: MutableState<Boolean>,
    onScaleChanged: (Float) -> Unit,
    offset: MutableState<Offset>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectViewerZoomPanGestures(
        {
            // Panning is only handled while zoomed in and no double-tap animation is pending.
            scale.floatValue > 1.08f &&
                doubleTapTarget.value == null &&
                !isDoubleTapAnimating.value
        },
        { zoomChange, panChange, isMultiTouch ->
            doubleTapTarget.value = null
            if (isMultiTouch || zoomChange != 1f) {
                // The product is clamped, so a scale of 4.5 times a 1.2 zoom gives 5.4, which
                // becomes 5.
                scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
            }
            if (scale.floatValue > 1f) {
                offset.value = offset.value + panChange * (scale.floatValue * 1f)
            } else {
                // At scale 1 the offset is reset, so no pan remains once zoom ends.
                offset.value = Offset.Zero
            }
            onScaleChanged(scale.floatValue)
        },
    )
}
