/*
 * Decides whether account registration may go ahead by reading a Remote Config string. The string
 * is mapped to one of three messages supplied by the caller, or to none. When a message is chosen,
 * a RegisterHintDialog shows it and false is returned. guardPttRegistration supplies fixed
 * messages, and parseBlockReason turns the raw value into a ReasonKind by upper-casing its first
 * letter.
 */
@file:JvmName("RegistrationGuardKt")

package mong.moptt.extensions

import androidx.fragment.app.FragmentActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import mong.moptt.FeatureFlag
import mong.moptt.view.RegisterHintDialog

/**
 * Checks [FeatureFlag.SignupPtt1Disable] and shows a hint dialog if blocked.
 *
 * @return `true` if registration is allowed.
 */
fun FragmentActivity.guardRegistration(
    errorForOfficialReason: String,
    errorForAppReason: String,
    errorForUpdateRequired: String,
    onBlocked: (() -> Nothing?)?
): Boolean {
    val rawValue = FirebaseRemoteConfig
        .getInstance()
        .getString(FeatureFlag.SignupPtt1Disable.value)

    // "officialReason" and "appReason" match the named constants. Any other result, including
    // null, falls through to the version check.
    val blocker = when (parseBlockReason(rawValue)) {
        ReasonKind.OfficialReason -> errorForOfficialReason
        ReasonKind.AppReason -> errorForAppReason
        else -> {
            // The text after the 19-character prefix must be an integer. "AvailableForVersion5"
            // allows registration, and a number above 2026101300 asks for an update. A suffix that
            // does not parse blocks with the app-reason message.
            if (rawValue.startsWith("AvailableForVersion", ignoreCase = true)) {
                try {
                    val min = rawValue.substring(19).toInt()
                    if (min > 2026101300)
                        errorForUpdateRequired
                    else
                        null
                } catch (_: Exception) {
                    errorForAppReason
                }
            } else
                null
        }
    }

    // onBlocked is wrapped in the dialog's callback lambda, so a null onBlocked makes that
    // callback do nothing.
    if (blocker != null) {
        RegisterHintDialog(blocker) { onBlocked?.invoke() }
            .show(supportFragmentManager, null)
        return false
    }

    return true
}

/**
 * Checks [FeatureFlag.SignupPtt1Disable] and shows appropriate registration
 * hint based on reason. Convenience wrapper that uses standard hint messages.
 *
 * @return `true` if user can proceed with registration.
 */
fun FragmentActivity.guardPttRegistration(onBlocked: (() -> Nothing?)?): Boolean {
    return guardRegistration(
        errorForOfficialReason = "PTT 官方目前暫停新帳號註冊，Mo PTT 帳號註冊功能將暫時無法使用，造成不便敬請見諒<(_ _)>",
        errorForAppReason = "App 帳號註冊功能維修中暫時無法使用",
        errorForUpdateRequired = "請更新 App 至最新版本來使用帳號註冊功能",
        onBlocked = onBlocked
    )
}

/**
 * Only the first character is upper-cased, so "appReason" becomes "AppReason". Empty input or an
 * unknown name throws inside the try and yields null.
 */
fun parseBlockReason(value: String): ReasonKind? {
    return try {
        ReasonKind.valueOf(
            value[0].uppercaseChar() + value.substring(1)
        )
    } catch (_: Exception) {
        null
    }
}
