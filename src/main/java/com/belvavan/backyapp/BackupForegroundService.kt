package com.belvavan.backyapp

import android.content.Context
import android.content.Intent

/**
 * Keeps the app in the foreground while a batch backup uploads, so the backup goes on when the
 * screen is left. The batch loop in GalleryViewModel stops it when the batch ends.
 */
class BackupForegroundService : ForegroundWorkService(NOTIFICATION_ID, "Backing up to your desktop") {
    companion object {
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) = context.startForegroundServiceCompat(BackupForegroundService::class.java)

        fun stop(context: Context) {
            context.stopService(Intent(context, BackupForegroundService::class.java))
        }
    }
}
