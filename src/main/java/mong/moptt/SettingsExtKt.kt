/*
 * Adds typed properties and helpers over AppSettings keys. Reads pass a key, a default and a
 * target type to getValue and cast the result. Writes go through putPreference, which commits only
 * when putValue returns true.
 */
@file:JvmName("SettingsExtKt")

package mong.moptt

import com.google.gson.reflect.TypeToken
import app.connect.ConnectionKind
import java.util.Date

/**
 * The cast throws if getValue returns something other than an Int for this key.
 */
val AppSettings.appLaunchCount get() = getValue("appLaunchCount", 0, Int::class.java) as Int
val AppSettings.lastUserChecking get() = getValue("lastUserChecking", null, Date::class.java) as Date?
var AppSettings.notificationTopics: Map<String, Boolean>
    get() = getValueWithType(
        "notificationTopics",
        emptyMap<String, Boolean>(),
        object : TypeToken<Map<String?, Boolean?>?>() {}.getType()) as Map<String, Boolean>
    set(value) {
        putPreference("notificationTopics", value)
    }
var AppSettings.userEmail
    get() = getValue("userEmail", null, String::class.java) as String?
    set(value) = putPreference("userEmail", value)

/**
 * The connection type setting.
 * 
 * A stored value is used only if it parses to a kind without a telnet port.
 * Otherwise the default kind chosen by "enableSecureConnection" is returned.
 */
var AppSettings.connectionType: ConnectionKind
    get() {
        // For example, with enableSecureConnection false and no usable stored value,
        // getWebsocket's kind is returned.
        val enableSecureConnection = getValue("enableSecureConnection", false, Boolean::class.java) as Boolean
        val defaultKind = if (enableSecureConnection) {
            ConnectionKind.getDefault()
        } else {
            ConnectionKind.getWebsocket()
        }
        
        val storedValue = getValue("connectionType", null, String::class.java) as String?
        if (storedValue != null) {
            // A stored string that does not parse gives null and falls through to the default
            // kind.
            val parsed = ConnectionKind.parse(storedValue)
            // Stored kinds that have a telnet port are ignored
            val useParsed = parsed != null && parsed.telnetPort == null
            if (useParsed) {
                return parsed
            }
        }
        
        return defaultKind
    }
    set(value) {
        // Stores the kind's string value, which the getter later runs back through parse.
        putPreference("connectionType", value.value)
    }
fun AppSettings.setAppLaunchCount(launchCount: Int) = putPreference("appLaunchCount", launchCount)
fun AppSettings.setLastUserChecking(date: Date?) = putPreference("lastUserChecking", date)
fun AppSettings.setTopicEnabled(topic: NotificationTopic, enabled: Boolean) {
    val currentTopics = notificationTopics.toMutableMap()
    // A topic whose value matches no entry leaves the map unchanged, but the map is still written
    // back.
    if (NotificationTopic.entries.map { it.value }.contains(topic.value)) {
        currentTopics[topic.value] = enabled
    }
    notificationTopics = currentTopics
}
fun AppSettings.isTopicEnabled(topic: NotificationTopic): Boolean {
    // A topic with no stored flag counts as enabled.
    return notificationTopics[topic.value] ?: true
}
fun AppSettings.putPreference(key: String, obj: Any?) {
    if (putValue(key, obj)) {
        commitSettings()
    }
}
