/*
 * The checks run in a fixed order, so when several conditions hold, only the first one's message
 * is returned.
 */
package com.belvavan.backyapp.ui

/**
 * User-facing reason when media repair cannot start, or null when repair may run.
 */
fun mediaRepairBlockReason(
    automaticBackupRunning: Boolean,
    uploadRunning: Boolean,
    syncRunning: Boolean,
    desktopConnected: Boolean,
): String? {
    if (automaticBackupRunning) {
        return "Pause automatic backup and wait for the current upload to finish before repairing this media."
    }
    if (uploadRunning) {
        return "Another upload is running. Wait for it to finish before repairing this media."
    }
    if (syncRunning) {
        return "Syncing is in progress. Wait for it to finish before repairing this media."
    }
    // This is reached only when nothing is running, so a disconnected phone with a backup running
    // gets the backup message instead.
    if (!desktopConnected) {
        return "Connect to your PC before repairing this media."
    }
    return null
}
