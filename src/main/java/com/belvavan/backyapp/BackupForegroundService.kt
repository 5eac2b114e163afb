package com.belvavan.backyapp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the app in the foreground while a batch backup uploads, so the backup goes on when the
 * screen is left. The batch loop in GalleryViewModel stops it when the batch ends.
 */
class BackupForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundWork(this, NOTIFICATION_ID, "Backing up to your desktop")
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) = context.startForegroundServiceCompat(BackupForegroundService::class.java)

        fun stop(context: Context) {
            context.stopService(Intent(context, BackupForegroundService::class.java))
        }
    }
}
