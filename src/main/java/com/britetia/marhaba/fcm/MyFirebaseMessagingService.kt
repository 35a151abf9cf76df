/*
 * Shows incoming Firebase notification payloads as a system notification that opens MainActivity,
 * and inherits the token handling of MyFirebaseInstanceIDService. onMessageReceived logs the
 * sender and any data, then passes the notification body and title to sendNotification unless the
 * title matches the name held in PrivateChatActivity.username; messages with no notification part
 * are only logged.
 */
package com.britetia.marhaba.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.britetia.marhaba.R
import com.britetia.marhaba.chat.PrivateChatActivity
import com.britetia.marhaba.main.MainActivity

class MyFirebaseMessagingService : MyFirebaseInstanceIDService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("notification -- ", "From: " + remoteMessage.from)
        // Data payload entries are logged here but never turned into a notification.
        if (remoteMessage.data.size > 0) {
            Log.d("notification -- ", "Message data payload: ${remoteMessage.data}")
        }
        if (remoteMessage.notification != null) {
            Log.d("notification --", "Message Notification Body: " + remoteMessage.notification?.body)
            Log.e("notification -- ", "${remoteMessage.notification?.title}")
            // No notification is shown when the title equals PrivateChatActivity.username. A
            // missing title or body is shown empty.
            if (PrivateChatActivity.username != remoteMessage.notification?.title ?: "")
                sendNotification(remoteMessage.notification?.body ?: "", remoteMessage.notification?.title ?: "")
        }
    }

    private fun sendNotification(messageBody: String, title: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_ONE_SHOT lets the tap intent be used once, and CLEAR_TOP clears
        // activities above an existing MainActivity instead of stacking another.
        val pendingIntent = PendingIntent.getActivity(
            this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val channelId = "sssx"
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.logo_blue)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A fixed id of 0 makes each new notification replace the one already shown.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
