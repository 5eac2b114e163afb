package com.belvavan.backyapp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the app in the foreground while it is in background with a desktop reached through the
 * relay, so the signaling link stays up until the idle cutoff. The process lifecycle observer
 * starts it on onStop and stops it on onStart; the idle cutoff stops it.
 */
class RemoteConnectionForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundWork(this, NOTIFICATION_ID, "Connected to your desktop")
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 1002

        fun start(context: Context) = context.startForegroundServiceCompat(RemoteConnectionForegroundService::class.java)

        fun stop(context: Context) {
            context.stopService(Intent(context, RemoteConnectionForegroundService::class.java))
        }
    }
}
