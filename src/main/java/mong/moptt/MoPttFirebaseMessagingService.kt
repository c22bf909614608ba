/*
 * Receives Firebase push messages, keeps only "message" events addressed to the logged-in user,
 * and turns each one into a stored private message plus a notification, or hands it to
 * MoTalkService. onMessageReceived parses the payload with MessageParser, and openDatabase keeps
 * one MessageDatabase per owner across calls until onDestroy flushes and closes it. The companion
 * object holds the static helpers: createChannels registers the channels that
 * showMessageNotification posts to, and a token refresh only pushes Unit to tokenSubject.
 */
package mong.moptt

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import mong.moptt.chat.MessageDatabase
import mong.moptt.chat.MessageParser
import mong.moptt.chat.MoTalkService
import mong.moptt.chat.PrivateMessage
import mong.moptt.chat.TalkActivity
import app.ansi.Log2
import mong.moptt.logging.tagFor
import mong.moptt.util.NotificationStrings
import org.json.JSONObject

class MoPttFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Cached per-owner database; null until the first stored message and again after onDestroy.
     */
    private var messageDatabase: MessageDatabase? = null

    companion object {
        private val tokenSubject = j.b.q.a.u<Unit>()

        @JvmStatic
        fun getTokenSubject(): j.b.q.a<Unit> = tokenSubject

        @JvmStatic
        fun createChannels(context: Context) {
            // Notification channels exist only from API 26, so on older devices this does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val messageChannel = NotificationChannel("message", "使用者訊息通知", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    enableLights(true)
                    enableVibration(true)
                    val uri = Uri.parse("android.resource://mong.moptt/" + R.raw.tone)
                    setSound(uri, null)
                }
                manager.createNotificationChannel(messageChannel)

                val defaultChannel = NotificationChannel(
                        context.getString(R.string.default_notification_channel_id),
                        "一般通知", NotificationManager.IMPORTANCE_LOW).apply {
                    enableLights(false)
                    enableVibration(false)
                }
                manager.createNotificationChannel(defaultChannel)
            }
        }

        @JvmStatic
        fun showMessageNotification(context: Context, message: PrivateMessage, remoteMessage: RemoteMessage?) {
            val settings = App.MoPtt().GetSettings()
            // Returns before anything is built when the user has turned message notifications off.
            if (!NotificationSettings.isEnabled(settings, NotificationType.Message)) {
                return
            }

            // Values from the notification payload take precedence over the local defaults
            val builder = NotificationCompat.Builder(context, context.getString(R.string.app_name)).apply {
                setSmallIcon(R.drawable.ic_default_notification)
                val title = NotificationStrings.orDefault(remoteMessage?.notification?.let { it.title }, "您有新訊息")
                setContentTitle(title)
                val text = NotificationStrings.orDefault(remoteMessage?.notification?.let { it.body }, "${message.target}: ${message.message}")
                setContentText(text)
                setVibrate(longArrayOf(0, 100))
                val uri = Uri.parse("android.resource://mong.moptt/" + R.raw.tone)
                setSound(uri)
                setAutoCancel(true)
                val channelId = NotificationStrings.orDefault(remoteMessage?.notification?.let { it.channelId }, "message")
                // Replaces the app_name channel passed to the builder's constructor.
                setChannelId(channelId!!)
                val navigationIntent = TalkActivity.newIntent(App.MoPtt().applicationContext, message.target).apply {
                    action = Intent.ACTION_MAIN
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    // Adding the target as a category makes intents for different targets unequal
                    // under Intent.filterEquals. Each target therefore gets its own PendingIntent
                    // even though every request code is 0.
                    addCategory(message.target)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                setContentIntent(PendingIntent.getActivity(App.MoPtt().applicationContext, 0, navigationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            }

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Tag target with id 0 keeps one notification per conversation. A second message from
            // "bob" replaces bob's earlier one, while a message from "carol" appears beside it.
            manager.notify(message.target, 0, builder.build())
        }
    }


    private fun openDatabase(context: Context, owner: String): MessageDatabase {
        // Reuses the cached database only if it is version 1 and belongs to the same owner.
        // Switching from owner "alice" to "bob" flushes and closes alice's database before opening
        // bob's.
        if (messageDatabase?.version() == 1 && messageDatabase?.owner() == owner) {
            return messageDatabase!!
        }

        if (messageDatabase != null) {
            messageDatabase!!.flush()
            messageDatabase!!.close()
        }

        messageDatabase = MessageDatabase(context, 1, owner)
        return messageDatabase!!
    }

    override fun onDestroy() {
        messageDatabase?.let {
            it.flush()
            it.close()
        }
        messageDatabase = null
        super.onDestroy()
    }

    /**
     * Any exception from startService, such as the platform refusing a background start, is
     * reported as false so the caller can fall back to a notification.
     */
    private fun startTalkService(context: Context): Boolean {
        return try {
            context.startService(MoTalkService.intent(context))
            true
        } catch (e: Exception) {
            false
        }
    }

    @SuppressLint("DefaultLocale")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val recipient = remoteMessage.data["recipient"]
        val data = remoteMessage.data
        val eventName = data["eventName"]
        // Every event other than "message" is ignored.
        if (eventName == null || eventName != "message") {
            return
        }

        try {
            val settings = App.MoPtt().GetSettings()
            val session = settings.session
            // Drops the push when nobody is logged in or when the recipient differs from the
            // session user, ignoring case ("Alice" matches "alice").
            if (session == null || recipient == null || session.username.toLowerCase() != recipient.toLowerCase()) {
                return
            }

            // A missing "msg" field throws here, and the catch below only logs it.
            val messageJson = JSONObject(data["msg"]!!)
            val message = MessageParser.parse(messageJson)
            if (message == null) {
                return
            }

            val activeAppId = data["activeAppId"]
            // When the push names this install's appId as active, the message goes to
            // MoTalkService and is not written to the database here. It is only notified if the
            // service cannot be started.
            if (activeAppId != null && activeAppId == App.MoPtt().GetSettings().appId()) {
                if (!startTalkService(this)) {
                    showMessageNotification(this, message, remoteMessage)
                }
                return
            }

            // The message is stored before the notification is shown, so it is persisted even if
            // notifying fails.
            openDatabase(this, recipient).insert(message)
            showMessageNotification(this, message, remoteMessage)
        } catch (e: Exception) {
            val tag = tagFor()
            Log2.error(tag, e.message, e)
        }
    }

    override fun onNewToken(token: String) {
        val tag = tagFor()
        Log2.debug(tag, "FCM token refreshed $token")
        // Subscribers receive only Unit, never the token string itself.
        tokenSubject.d(Unit)
    }

}
