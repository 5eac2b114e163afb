/*
 * Draws one disk summary from a DiskSpace value and holds no state of its own. A header row shows
 * free and total space, a bar shows the used share, and an optional line adds the Backy folder's
 * size and photo and video counts. Each size goes through formatDiskSize.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.DiskSpace
import com.belvavan.backyapp.ui.theme.galleryAccent
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * The desktop's disk: used share as a bar, free space of the total, and what the Backy folder
 * holds when the desktop reports it. A zero total shows an empty bar.
 */
@Composable
internal fun DiskGauge(disk: DiskSpace, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Text("PC storage", color = Color.White, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.weight(1f))
            Text(
                "${formatDiskSize(disk.free)} free of ${formatDiskSize(disk.total)}",
                color = galleryOnSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Example: used 250 of total 1000 gives 0.25; used above total is clamped to 1; a total of
        // 0 or less skips the division and gives 0.
        val usedFraction = if (disk.total > 0L) (disk.used.toFloat() / disk.total).coerceIn(0f, 1f) else 0f
        LinearProgressIndicator(
            progress = { usedFraction },
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = galleryAccent,
        )
        // A folder size of 0 or less hides the whole line, counts included, even if photo or video
        // counts are above zero.
        if (disk.backyFolderSize > 0L) {
            Text(
                "Backy: ${formatDiskSize(disk.backyFolderSize)} · ${disk.photoCount} photos · ${disk.videoCount} videos",
                color = galleryOnSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
