/*
 * Receives Firebase Cloud Messaging pushes and routes them by the "eventName" data field. Private
 * chat messages for the signed-in talk account either wake the talk service, or are saved to a
 * local MessageStore and shown as a notification. Chat-room payloads with a notification block go
 * to MoChatActivity, and data-only "ptt-channel-new-activity" events from origin "mochat" update a
 * board's last activity time. One MessageStore stays open across messages and is reopened only
 * when the recipient account changes; onDestroy releases it. A token refresh queues push
 * registration, and the companion creates the notification channels that notifications are posted
 * to.
 */
package mong.moptt

import android.app.Notification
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
import java.util.Date
import mong.moptt.chat.ChatMessage
import mong.moptt.chat.MessageStore
import mong.moptt.chat.MoChatChannelStates
import mong.moptt.chat.MoTalkClient
import mong.moptt.chat.MoTalkService
import mong.moptt.chat.TalkActivity
import mong.moptt.extensions.tagFor
import org.json.JSONObject
import support.BitFlags
import support.toRealm
import app.ansi.AppLog

class PushMessageService : FirebaseMessagingService() {
    /**
     * Store shared by successive messages: null until the first saved message, and null again
     * after onDestroy.
     */
    private var chatHelper: MessageStore? = null

    /**
     * Returns the cached store when it was opened for user id 1 and the same account name, so a
     * run of messages for one account reuses one connection. Otherwise the old store is released
     * and closed before a new one is opened and cached. Example: messages for "alice", then "bob",
     * then "bob" open the store twice, and the alice store is closed when the first bob message
     * arrives.
     */
    private fun openChatDatabase(context: Context, username: String): MessageStore {
        val db = chatHelper

        // reuse existing connection
        if (db != null &&
            db.userId == 1 &&
            db.account == username
        ) {
            return db
        }

        // release existing connection
        db?.release()
        // Release comes before close here, the same order that onDestroy uses.
        db?.close()

        val newChatHelper = MessageStore(context, 1, username)
        this.chatHelper = newChatHelper
        return newChatHelper
    }

    override fun onDestroy() {
        val db = chatHelper
        // The field is cleared first, so it never points at a closed store.
        chatHelper = null
        db?.release()
        db?.close()
        super.onDestroy()
    }

    /**
     * Any exception thrown while handling a push is caught and logged at the end, so a malformed
     * payload ends handling of that push without propagating out of this method.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        try {
            val eventName = remoteMessage.data["eventName"]
            AppLog.info(tagFor(this), "Received message. collapseKey:" + remoteMessage.collapseKey)

            val notification = remoteMessage.notification
            if (notification != null) {
                AppLog.info(
                        tagFor(this),
                        "Notification title:[" + notification.title + "], body:[" + notification.body + "], channelId:[" + notification.channelId + "]")
            }

            if (eventName != null) {
                when (eventName) {
                    "message" -> {
                        try {
                            // Without a stored talk session or a recipient field, the push is
                            // dropped. A recipient that differs from the session user, ignoring
                            // case, is also dropped, so one account's message is never stored
                            // under another.
                            val session = App.getInstance().settings.motalkSession ?: return
                            val recipient = remoteMessage.data["recipient"] ?: return
                            if (!session.username.equals(recipient, true)) return

                            // A missing "msg" field or invalid JSON throws into the catch below,
                            // which logs the error. A null parse result is skipped without a
                            // notification.
                            val msgString = remoteMessage.data["msg"]!!
                            val chatMessage = MoTalkClient.parseMessage(JSONObject(msgString))
                            if (chatMessage != null) {
                                // Message targeted at this app instance
                                val activeAppId = remoteMessage.data["activeAppId"]
                                // When the push names this install's app id as the active one, the
                                // talk service is woken to handle the message. The notification is
                                // built from the push directly only if starting the service
                                // throws.
                                if (activeAppId != null && activeAppId == App.getInstance().settings.appId) {
                                    // Start talk service
                                    if (!startTalkService(applicationContext)) {
                                        // Fallback to display message directly
                                        showMessageNotification(
                                                applicationContext,
                                                chatMessage,
                                                remoteMessage
                                        )
                                    }
                                } else {
                                    // Open app database
                                    openChatDatabase(applicationContext, recipient).saveMessage(chatMessage)
                                    // The message is saved before the notification is posted, so
                                    // the conversation already holds it when the user opens it.
                                    showMessageNotification(
                                            applicationContext,
                                            chatMessage,
                                            remoteMessage
                                    )
                                }
                            }

                            // Returning here skips the rest of the method. An exception instead is
                            // logged and then falls out of the when block without further
                            // handling.
                            return
                        } catch (ex: Exception) {
                            AppLog.error(tagFor(this), ex.message, ex)
                        }
                    }
                    else -> if (notification != null) {
                        // Other events that carry a notification block are shown only when
                        // MoChatActivity recognises the data as a chat-room message; anything else
                        // is ignored.
                        if (MoChatActivity.isMoChatMessage(remoteMessage.data)) {
                            // Display notification if payload contains valid notification data
                            MoChatActivity.showNotification(remoteMessage, applicationContext)
                            return
                        }
                    } else if (remoteMessage.data["origin"] == "mochat") {
                        // This branch is reached only by data-only pushes whose origin is
                        // "mochat".
                        when (eventName) {
                            "ptt-channel-new-activity" -> {
                                val pttBoardName = remoteMessage.data["pttBoardName"]
                                // activeAt is parsed with toLong and read as milliseconds for
                                // Date. A missing value drops the push, and a non-numeric one
                                // throws into the outer catch.
                                val activeAt = remoteMessage.data["activeAt"] ?: return
                                if (pttBoardName != null) {
                                    val instant = Date(activeAt.toLong()).toRealm()
                                    MoChatChannelStates.updateBoard(pttBoardName) { s ->
                                        if (s.activeAt != instant) {
                                            s.activeAt = instant
                                        }
                                    }
                                    // After the activity time is recorded, push for this board is
                                    // unregistered.
                                    MoChatChannelStates.unregisterBoardPush(applicationContext, pttBoardName)
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            AppLog.d(ex, "Process push notification")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters of the token are logged.
        AppLog.e("FCM token refreshed: " + token.take(20) + "...")
        // Registration runs through PushRegistrationWorker rather than inside this callback.
        PushRegistrationWorker.enqueueWork(applicationContext, PushRegistrationAction.Register)
    }

    /**
     * Returns true when startService returns without throwing. Any exception becomes false, which
     * makes the caller post the notification itself.
     */
    private fun startTalkService(context: Context): Boolean {
        try {
            context.startService(MoTalkService.createWakeUpIntent(context))
            return true
        } catch (ex: Exception) {
            return false
        }

    }

    companion object {
        /**
         * Creates four channels: the default one, "announce", "message" and "mochat". Below API 26
         * it does nothing, because channels do not exist there. Recreating an existing channel id
         * does not override settings the user has changed.
         */
        @JvmStatic
        fun createNotificationChannels(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create notification channels
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                AppLog.e("Create notification channels. areNotificationsEnabled:" + notificationManager.areNotificationsEnabled())

                var channel: NotificationChannel? = null

                channel = NotificationChannel(context.getString(R.string.default_notification_channel_id), "一般通知", NotificationManager.IMPORTANCE_DEFAULT)
                channel!!.enableLights(false)
                channel!!.enableVibration(true)
                channel!!.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)

                channel = NotificationChannel("announce", "重要通知", NotificationManager.IMPORTANCE_HIGH)
                channel!!.enableVibration(true)
                channel!!.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)

                channel = NotificationChannel("message", "使用者私訊通知", NotificationManager.IMPORTANCE_HIGH)
                // The sound URI is built from the package name and the id of a bundled raw
                // resource.
                channel!!.setSound(Uri.parse("android.resource://mong.moptt/" + R.raw.message_offline), null)
                channel!!.enableLights(true)
                channel!!.enableVibration(true)
                channel!!.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)

                channel = NotificationChannel("mochat", "聊天室新訊息通知", NotificationManager.IMPORTANCE_DEFAULT)
                // Chat-room channel: no sound, no lights and no vibration.
                channel!!.setSound(null, null)
                channel!!.enableLights(false)
                channel!!.enableVibration(false)
                channel!!.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Returns without posting when the Message topic is disabled in settings. Title, body and
         * channel come from the push's notification block when present. Otherwise a fixed title,
         * the text "target: message" and the "message" channel are used.
         */
        @JvmStatic
        fun showMessageNotification(context: Context, message: ChatMessage, remoteMessage: RemoteMessage?) {
            val settings = App.getInstance().settings
            if (!settings.isTopicEnabled(NotificationTopic.Message)) {
                return
            }

            val builder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(remoteMessage?.notification?.title ?: "您有新訊息")
                    .setContentText(remoteMessage?.notification?.body ?: (message.target + ": " + message.message))
                    .setVibrate(longArrayOf(0, 100))
                    .setSound(Uri.parse("android.resource://mong.moptt/" + R.raw.message_offline))
                    .setAutoCancel(true)
                    .setChannelId(remoteMessage?.notification?.channelId ?: "message")
            val intent: Intent
            val argPendingIntentFlags: Int
            // Launcher action and categories are added to the TalkActivity intent for the sender.
            intent = TalkActivity.createIntent(App.getInstance().applicationContext, message.target)
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Intents with different categories are not equal under filterEquals. Because request
            // code 0 is shared, this gives each sender its own PendingIntent, and
            // FLAG_UPDATE_CURRENT cannot overwrite another sender's extras.
            intent.addCategory(message.target)
            // CLEAR_TOP returns to an existing TalkActivity in the task by clearing the activities
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            argPendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
            builder.setContentIntent(PendingIntent.getActivity(
                    App.getInstance().applicationContext,
                    0,
                    intent,
                    BitFlags.withFlag(argPendingIntentFlags)
            ))

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The tag is the sender and the id is 0, so a new message from the same sender
            // replaces that sender's notification, while different senders stack.
            notificationManager.notify(message.target, 0, builder.build())
        }
    }
}
