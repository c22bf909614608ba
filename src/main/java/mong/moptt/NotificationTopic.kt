package mong.moptt

/**
 * The push notification topics a user can turn on or off; value is the topic name the server
 * and the stored settings use.
 */
enum class NotificationTopic(val value: String) {
    Announce("announce"),
    MoChat("mochat"),
    Message("message");
}
