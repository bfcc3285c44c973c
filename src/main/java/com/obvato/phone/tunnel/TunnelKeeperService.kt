/*
 * Keeps the tunnel's ongoing notification in a foreground service. show starts the service again
 * with the title and text as extras, and each onStartCommand builds the notification from them and
 * calls startForeground. hide stops the service, which takes the notification down with it.
 * Nothing binds to the service.
 */
package com.obvato.phone.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.obvato.phone.R
import com.obvato.phone.core.tr

/**
 * Служба переднего плана, пока туннель включён: держит процесс живым и показывает постоянное
 * уведомление. [show] показывает или обновляет его, [hide] убирает вместе со службой.
 */
class TunnelKeeperService : Service() {
    companion object {
        private const val CHANNEL = "tunnel"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"

        fun show(context: Context, title: String, text: String) {
            context.startForegroundService(
                Intent(context, TunnelKeeperService::class.java)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_TEXT, text),
            )
        }

        fun hide(context: Context) {
            context.stopService(Intent(context, TunnelKeeperService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start. Creating a channel whose id already exists does not add a second
        // one, so no separate setup step is needed.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, tr("Туннель"), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(intent?.getStringExtra(EXTRA_TITLE))
            .setContentText(intent?.getStringExtra(EXTRA_TEXT))
            .setOngoing(true)
            .build()
        // Every show replaces the notification in place.
        startForeground(NOTIFICATION_ID, notification)
        // If the system kills the process, the service is not recreated with a null intent, so it
        // never shows a notification with no title or text.
        return START_NOT_STICKY
    }
}
