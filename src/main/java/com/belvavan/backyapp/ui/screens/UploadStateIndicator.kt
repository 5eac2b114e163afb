/*
 * Shows a small spinner while an upload is running, and otherwise a backup status icon whose look
 * comes from the backup, orphan, discovered-desktop and failure flags.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.UploadState
import com.belvavan.backyapp.ui.components.BackupStatusIcon
import com.belvavan.backyapp.ui.components.backupCheckGreen
import com.belvavan.backyapp.ui.components.backupCheckYellow

private class UploadStateIndicator(
    private val uploadState: UploadState,
    private val backedUp: Boolean,
    private val isOrphan: Boolean,
    private val discoveredDesktop: DiscoveredServer?,
    private val failed: Boolean
) {
    @Composable
    fun Content() {
                        // Only Uploading gets the spinner. Every other UploadState falls through
                        // to the status icon, so the flags have no effect while an upload runs.
                        when (uploadState) {
                            is UploadState.Uploading -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            }
                            else -> {
                                // An orphan is drawn as backed up even when backedUp is false, and
                                // its check is yellow instead of green. For example,
                                // backedUp=false with isOrphan=true shows a yellow check.
                                BackupStatusIcon(
                                    backedUp = backedUp || isOrphan,
                                    color = when {
                                        // The icon is white when a desktop has been discovered or
                                        // the item counts as backed up. It is gray only when no
                                        // desktop is found and the item is neither an orphan nor
                                        // backed up.
                                        discoveredDesktop != null || isOrphan || backedUp -> Color.White
                                        else -> Color.Gray
                                    },
                                    checkColor = if (isOrphan) backupCheckYellow else backupCheckGreen,
                                    failed = failed
                                )
                            }
                        }
    }
}
