/*
 * Taps and vertical drags on a floating pill both end in the caller's jump callbacks with a step
 * count. Each arrow passes 1, and a drag passes the whole number of steps its travel covers. Drag
 * state is kept twice: dragTotal adds up the raw finger travel for the step count, while the
 * Animatable offsetY holds only the damped visual offset that the Column's offset modifier reads.
 * The callbacks are read through rememberUpdatedState, so the gesture handler calls fresh ones
 * without having to restart.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Floating month navigation of the feed: the up arrow jumps one month back (towards the top of
 * the feed), the down arrow one month forward. Dragging the control up or down jumps one month per
 * 48 dp of drag when released; while dragged the control follows the finger with growing
 * resistance, and it springs back to its place afterwards. Disabled directions ignore taps and
 * drags.
 */
@Composable
internal fun FloatingMonthJumpControls(
    canJumpPrev: Boolean,
    canJumpNext: Boolean,
    onJumpBack: (steps: Int) -> Unit,
    onJumpForward: (steps: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutine scope tied to this composable. Each offset update and the release animation are
    // launched in it, because the drag callbacks are not suspending.
    val scope = rememberCoroutineScope()
    // Visual vertical offset in px, 0 at rest. It is read inside the offset lambda at placement
    // time, so changing it moves the control without recomposing it.
    val offsetY = remember { Animatable(0f) }
    // One jump step in px for the current density, e.g. 144 px at density 3.
    val stepPx = with(LocalDensity.current) { 48.dp.toPx() }
    // Signed raw drag in px since the drag started: negative is upward (back), positive is
    // downward (forward). Unlike offsetY it is not damped, so the step count follows the real
    // finger travel.
    var dragTotal by remember { mutableFloatStateOf(0f) }
    // Latest callbacks, so the arrow clicks and the long-lived gesture handler call the current
    // ones even though the pointerInput keys do not include them.
    val currentOnJumpBack by rememberUpdatedState(onJumpBack)
    val currentOnJumpForward by rememberUpdatedState(onJumpForward)
    Column(
        modifier = modifier
            .offset { IntOffset(0, offsetY.value.roundToInt()) }
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF2A2A2A).copy(alpha = 0.9f))
            .pointerInput(canJumpPrev, canJumpNext, stepPx) {
                // The handler restarts when an enabled flag or the step size changes, because it
                // captures those values directly. On release, steps = floor(|dragTotal| / stepPx):
                // with stepPx 144 and dragTotal -300, steps is 2, and onJumpBack(2) runs if
                // canJumpPrev. A drag under one step, or one toward a disabled direction, calls
                // nothing, but the offset is still sent back as on cancel. While dragging, the
                // offset is limit·d/(|d|+limit) with limit 288, so d = -300 gives about -147, and
                // the offset never reaches ±288.
                detectVerticalDragGestures(
                    onDragStart = { dragTotal = 0f },
                    onDragEnd = {
                        val steps = (abs(dragTotal) / stepPx).toInt()
                        if (steps > 0 && dragTotal < 0f && canJumpPrev) {
                            currentOnJumpBack(steps)
                        } else if (steps > 0 && dragTotal > 0f && canJumpNext) {
                            currentOnJumpForward(steps)
                        }
                        scope.launch { springFloatingMonthJumpOffsetToZero(offsetY) }
                    },
                    onDragCancel = {
                        scope.launch { springFloatingMonthJumpOffsetToZero(offsetY) }
                    },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume()
                        dragTotal += dragAmount
                        // Saturates towards two steps' height however far the finger goes.
                        val limit = stepPx * 2f
                        val elastic = limit * dragTotal / (abs(dragTotal) + limit)
                        scope.launch { FloatingMonthJumpSnap(offsetY, elastic)() }
                    },
                )
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The up arrow always asks for exactly one step back. When disabled it ignores clicks and
        // its icon is dimmed to 30 % white.
        IconButton(onClick = { currentOnJumpBack(1) }, enabled = canJumpPrev) {
            Icon(
                Icons.Filled.KeyboardArrowUp,
                contentDescription = "Previous month",
                tint = if (canJumpPrev) Color.White else Color.White.copy(alpha = 0.3f),
            )
        }
        // The down arrow mirrors the up arrow with one step forward.
        IconButton(onClick = { currentOnJumpForward(1) }, enabled = canJumpNext) {
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = "Next month",
                tint = if (canJumpNext) Color.White else Color.White.copy(alpha = 0.3f),
            )
        }
    }
}
