package com.belvavan.backyapp

import android.content.Context
import android.content.Intent

/**
 * Keeps the app in the foreground while it is in background with a desktop reached through the
 * relay, so the signaling link stays up until the idle cutoff. The process lifecycle observer
 * starts it on onStop and stops it on onStart; the idle cutoff stops it.
 */
class RemoteConnectionForegroundService : ForegroundWorkService(NOTIFICATION_ID, "Connected to your desktop") {
    companion object {
        private const val NOTIFICATION_ID = 1002

        fun start(context: Context) = context.startForegroundServiceCompat(RemoteConnectionForegroundService::class.java)

        fun stop(context: Context) {
            context.stopService(Intent(context, RemoteConnectionForegroundService::class.java))
        }
    }
}
