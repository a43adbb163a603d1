/*
 * Gets the NotificationManager once, registers the channel when constructed, and sends both public
 * methods through post, which applies the shared builder settings. Each kind of notification has
 * its own fixed id, so a new timer or news notification replaces the earlier one of the same kind
 * instead of adding another.
 */
package com.example.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.example.R

/**
 * Posts the app's own notifications on one channel: the sleep timer's end and news items, the latter
 * opening the item's link when tapped.
 */
class NotificationHelper(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // On Android 8 and later a notification needs its channel to exist before notify. Creating
        // a channel whose id already exists does not add a second channel.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Rádio e Notícias", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun showTimerFinishedNotification() {
        post(TIMER_ID, "Temporizador terminado", "A reprodução foi colocada em pausa.", null)
    }

    fun showNewsNotification(title: String, description: String, link: String) {
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE. With FLAG_UPDATE_CURRENT, a
        // later call whose intent matches this one, same request code and same link, refreshes the
        // stored PendingIntent instead of keeping the old one.
        val pending = PendingIntent.getActivity(
            context, NEWS_ID, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        post(NEWS_ID, title, description, pending)
    }

    /**
     * The timer passes a null contentIntent, so tapping it opens nothing. BigTextStyle shows the
     * whole text when expanded, and auto-cancel removes the notification once it is tapped.
     */
    private fun post(id: Int, title: String, text: String, contentIntent: PendingIntent?) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }

    companion object {
        const val CHANNEL_ID = "radio_channel"
        const val TIMER_ID = 1001
        const val NEWS_ID = 1002
    }
}
