package com.belvavan.backyapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

private const val CHANNEL_ID = "backy_background_work"

/**
 * Puts [service] in the foreground as data-sync work, with an ongoing notification that says
 * [text]. The app's foreground services share one notification channel.
 */
internal fun startForegroundWork(service: Service, notificationId: Int, text: String) {
    val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Background work", NotificationManager.IMPORTANCE_LOW)
        )
    }
    val notification: Notification = NotificationCompat.Builder(service, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher_foreground_image)
        .setContentTitle(service.getString(R.string.app_name))
        .setContentText(text)
        .setOngoing(true)
        .build()
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
    ServiceCompat.startForeground(service, notificationId, notification, type)
}

internal fun Context.startForegroundServiceCompat(serviceClass: Class<out Service>) {
    ContextCompat.startForegroundService(this, Intent(this, serviceClass))
}

/**
 * A service whose only work is to keep the app in the foreground, with an ongoing notification
 * that says [text], until it is stopped.
 */
abstract class ForegroundWorkService(private val notificationId: Int, private val text: String) : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundWork(this, notificationId, text)
        return START_NOT_STICKY
    }
}
