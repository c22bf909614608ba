/*
 * Formats a Date either as a UTC ISO 8601 string or as a slashed local string.
 */
@file:JvmName("DateFormatsKt")

package mong.moptt.extensions

import java.text.SimpleDateFormat
import java.util.Date

fun Date.formatIso8601(): String = IsoDates.createUtcFormat().format(this)

fun Date.formatSlashed(): String {
    // Built without a Locale or TimeZone, so it uses the device defaults.
    val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
    return format.format(this)
}
