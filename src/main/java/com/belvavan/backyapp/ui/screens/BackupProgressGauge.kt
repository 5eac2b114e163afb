/*
 * Draws the camera roll backup panel purely from the counts and flags passed in, with no state of
 * its own, so every change arrives as a recomposition with new arguments. The top row puts the
 * play/pause toggle next to the count text and pushes the optional free-up button to the far edge.
 * Below it, a bar shows the backed-up fraction worked out from the two counts, and a line with the
 * remaining size appears only while bytes are left. Taps go straight to the caller's callbacks.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.theme.galleryAccent
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * Camera roll backup: play/pause of the batch backup (enabled only while a desktop is available),
 * "backed up of total" with a bar, the size still to back up, and the free-up button when
 * [canFreeUp]. [playRowModifier] goes on the row with the play button (the tutorial measures it).
 */
@Composable
internal fun BackupProgressGauge(
    backedUp: Int,
    total: Int,
    notBackedUpBytes: Long,
    batchBackupRunning: Boolean,
    onToggle: () -> Unit,
    desktopAvailable: Boolean,
    canFreeUp: Boolean,
    onFreeUpSpaceClick: () -> Unit,
    modifier: Modifier = Modifier,
    playRowModifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, and full width and side padding are added after it, so
    // the caller cannot remove that padding.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(modifier = playRowModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Only desktopAvailable enables the button, and batchBackupRunning only picks the icon
            // and label. While no desktop is available the button stays disabled, whether the
            // backup is running or not.
            IconButton(onClick = onToggle, enabled = desktopAvailable) {
                // The tint is set by hand, so it is dimmed to 0.38 alpha to match the disabled
                // state.
                Icon(
                    if (batchBackupRunning) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (batchBackupRunning) "Pause backup" else "Start backup",
                    tint = if (desktopAvailable) Color.White else Color.White.copy(alpha = 0.38f),
                )
            }
            Text(
                "Backed up $backedUp of $total",
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
            // The weighted spacer takes all the leftover width, so the free-up button, when shown,
            // sits at the row's end.
            Spacer(Modifier.weight(1f))
            if (canFreeUp) {
                TextButton(onClick = onFreeUpSpaceClick) {
                    Text("Free up space", color = galleryAccent)
                }
            }
        }
        // The total > 0 check stops a 0/0 division, which would give NaN. For example, 30 of 40
        // gives 0.75, and 45 of 40 gives 1.125, which is clamped to 1.
        val fraction = if (total > 0) (backedUp.toFloat() / total).coerceIn(0f, 1f) else 0f
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = galleryAccent,
        )
        // A zero or negative byte count hides this line completely instead of showing a zero size.
        if (notBackedUpBytes > 0L) {
            Text(
                "${formatDiskSize(notBackedUpBytes)} not backed up yet",
                color = galleryOnSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
