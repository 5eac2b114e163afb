/*
 * Shows a centered card for one upload, with a single local visibility flag. That flag and a timed
 * effect are both keyed on done, so the finished card hides itself without the caller doing
 * anything. Progress is read fresh from the caller on each recomposition, and nothing is sent
 * back.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvavan.backyapp.ui.components.BackupStatusIcon
import kotlinx.coroutines.delay

/** How long the finished state stays on screen. */
private const val BACKUP_DONE_VISIBLE_MS = 1500L

/**
 * Card over the viewer page while the current item is sent to the desktop: a bar at [progress]
 * (0 to 1) while uploading; once [done], a checked desktop icon that hides itself after a moment.
 */
@Composable
internal fun BackupProgressOverlay(progress: Float, done: Boolean = false) {
    // Keying remember on done creates the flag again as true each time done changes, so a card
    // hidden after one finish shows again when done goes back to false.
    var visible by remember(done) { mutableStateOf(true) }
    // The effect restarts whenever done changes. If done turns false before the delay ends, the
    // coroutine is cancelled and that run never clears visible.
    LaunchedEffect(done) {
        if (done) {
            delay(BACKUP_DONE_VISIBLE_MS)
            visible = false
        }
    }
    // Returning early draws nothing at all, so both the full-screen box and the dark card
    // disappear.
    if (!visible) return
    // The box fills its parent only to center the card over the page.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (done) {
                BackupStatusIcon(backedUp = true, iconSize = 32.dp)
                Text("Backed up", color = Color.White, fontSize = 14.sp)
            } else {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.width(160.dp),
                    color = Color.White,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
                // The percent is truncated, not rounded, so 0.999 shows 99% and only 1.0 shows
                // 100%.
                Text("Backing up… ${(progress * 100).toInt()}%", color = Color.White, fontSize = 14.sp)
            }
        }
    }
}
