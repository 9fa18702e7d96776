package fi.lordenia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives push messages and new push tokens.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // MainActivity registers it after the next login or from Settings.
        getSharedPreferences("main", MODE_PRIVATE).edit().putString("pending_fcm_token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A receipt already stored returns that message, so a repeated push is kept once.
        val push = PushMessageStore.add(
            this,
            title = data["title"].orEmpty(),
            body = data["body"].orEmpty(),
            imageUrl = data["image"].orEmpty(),
            priority = data["priority"]?.toIntOrNull() ?: 0,
            sound = data["sound"] ?: "default",
            receipt = data["receipt"].orEmpty(),
            ack = data["ack"].orEmpty(),
        )
        val notificationId = (push.id and 0x7fffffffL).toInt()
        val open = Intent(this, PushMessageActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(PushInboxWidget.EXTRA_PUSH_ID, push.id)
            .putExtra(PushInboxWidget.EXTRA_PUSH_TITLE, push.title)
            .putExtra(PushInboxWidget.EXTRA_PUSH_BODY, push.body)
            .putExtra(PushInboxWidget.EXTRA_PUSH_TIME, push.receivedAt)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Viestit", NotificationManager.IMPORTANCE_HIGH)
        )
        manager.notify(
            notificationId,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(push.title)
                .setContentText(push.body)
                .setStyle(Notification.BigTextStyle().bigText(push.body))
                .setWhen(push.receivedAt)
                .setAutoCancel(true)
                .setContentIntent(
                    // The id as request code keeps one PendingIntent, with its own extras, per
                    // message.
                    PendingIntent.getActivity(
                        this,
                        notificationId,
                        open,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                )
                .build(),
        )
        PushInboxWidget.updateAll(this)
    }

    private companion object {
        const val CHANNEL = "push_messages"
    }
}
