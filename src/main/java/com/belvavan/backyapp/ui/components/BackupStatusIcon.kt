/*
 * Draws a computer icon at a fixed square size and, when the state calls for it, a vector mark
 * over its bottom-end corner: a check in checkColor when backed up, or a red X when failed. The
 * accessibility description follows the same order, with failed ahead of backed up ahead of not
 * backed up. Disabling dims only the base icon, and the overlay keeps its full color.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val backupCheckGreen = Color(0xFF4CAF50)

val backupCheckYellow = Color(0xFFFFEB3B)

/**
 * The Computer icon with a check mark overlay when backed up.
 * When [failed] is true, shows a red X instead to indicate backup repair needed.
 *
 * @param enabled When false, renders the icon dimmed.
 * @param checkColor Color of the check mark overlay. Defaults to green.
 * @param failed When true, shows a red X overlay (overrides check and backed-up state).
 */
@Composable
fun BackupStatusIcon(
    backedUp: Boolean,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp,
    color: Color = Color.White,
    enabled: Boolean = true,
    checkColor: Color = backupCheckGreen,
    failed: Boolean = false
) {
    // Setting alpha to 0.4 replaces the color's own alpha rather than scaling it, so a
    // half-transparent color also ends up at 0.4.
    val effectiveColor = if (enabled) color else color.copy(alpha = 0.4f)
    val description = when {
        failed -> "Backup failed. Repair required"
        backedUp -> "Backed up"
        else -> "Not backed up"
    }

    Box(modifier = modifier.size(iconSize)) {
        Icon(
            imageVector = Icons.Default.Computer,
            contentDescription = description,
            modifier = Modifier.size(iconSize),
            tint = effectiveColor
        )
        // When failed is true, the overlay is drawn even if backedUp is false.
        if (backedUp || failed) {
            // The overlay is 70% of iconSize, so a 24dp icon gets a 16.8dp overlay. It is aligned
            // bottom-end and shifted 2dp right and down, so it reaches past the outer box's edge.
            Box(
                modifier = Modifier
                    .size(iconSize * 0.7f)
                    .align(Alignment.BottomEnd)
                    .offset(2.dp, 2.dp)
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    // The stroke is a fifth of the canvas width in pixels but never under 2px, so
                    // a 50px-wide canvas gets a 10px stroke.
                    val strokeWidth = (w * 0.2f).coerceAtLeast(2f)
                    val path = Path()
                    if (failed) {
                        // Red X
                        path.moveTo(w * 0.2f, h * 0.2f)
                        // The X is drawn as two separate diagonals. Each spans from 20% to 80% of
                        // the canvas, leaving an inset so the round caps stay inside the canvas.
                        path.lineTo(w * 0.8f, h * 0.8f)
                        path.moveTo(w * 0.8f, h * 0.2f)
                        path.lineTo(w * 0.2f, h * 0.8f)
                    } else {
                        // Check mark
                        path.moveTo(w * 0.15f, h * 0.5f)
                        // The check dips to its corner at 40% across and 75% down, then rises to
                        // 88% across and 20% down.
                        path.lineTo(w * 0.4f, h * 0.75f)
                        path.lineTo(w * 0.88f, h * 0.2f)
                    }
                    drawPath(
                        path = path,
                        color = if (failed) Color(0xFFE53935) else checkColor,
                        style = Stroke(
                            width = strokeWidth,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
            }
        }
    }
}
