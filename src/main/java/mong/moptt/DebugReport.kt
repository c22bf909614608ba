/*
 * Appends a debug report section giving the current time, the session's connection settings as
 * JSON and the logged-in username.
 */
@file:JvmName("DebugReport")

package mong.moptt

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun ErrorReportDialog.appendReport(sb: StringBuilder) {
    val session = ErrorReportDialog.pttSession

    sb.append("\nReport time:\n" +
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.TAIWAN).format(Date()) + "\n")

    // Any null in the chain, including a missing session, yields the text null.
    val connectionStr = session?.getConnectionConfig()?.toJson() ?: "null"
    sb.append("\nConnection:\n" + connectionStr + ")\n")

    val loginStatus = session?.getLoginStatus()
    val verifiedUser: Any? = if (loginStatus != null) loginStatus.username else "unknown"
    sb.append("\nVerified user:\n" + verifiedUser + "\n")
}
