package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.CameraRollDualStats

/**
 * The camera tile's info: the roll on the phone against what the PC keeps of it, and the items
 * the PC keeps that are no longer on the phone.
 */
@Composable
internal fun CameraRollStatsInfoDialog(stats: CameraRollDualStats, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Camera roll") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("On this phone: ${stats.phonePhotos} photos, ${stats.phoneVideos} videos (${formatDiskSize(stats.phoneBytes)})")
                Text("Backed up: ${stats.backedUpPhotos} photos, ${stats.backedUpVideos} videos (${formatDiskSize(stats.backedUpBytes)})")
                Text("Not backed up yet: ${formatDiskSize(stats.unbackedBytes)}")
                Text("Only on your PC: ${stats.orphanPhotos} photos, ${stats.orphanVideos} videos")
                Text("In all: ${formatDiskSize(stats.totalFootprintBytes)}")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
