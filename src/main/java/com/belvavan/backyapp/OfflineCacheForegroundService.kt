package com.belvavan.backyapp

import android.content.Context
import android.content.Intent

/**
 * Keeps the app in the foreground while the offline cache downloads in the background (a prefetch
 * or the backup queue, on the LAN, with background caching allowed). The lifecycle observer starts
 * it on stop and stops it on start; the view model stops it when the downloads end.
 */
class OfflineCacheForegroundService : ForegroundWorkService(NOTIFICATION_ID, "Caching your desktop's photos for offline use") {
    companion object {
        private const val NOTIFICATION_ID = 1019

        fun start(context: Context) = context.startForegroundServiceCompat(OfflineCacheForegroundService::class.java)

        fun stop(context: Context) {
            context.stopService(Intent(context, OfflineCacheForegroundService::class.java))
        }
    }
}
