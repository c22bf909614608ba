/*
 * Builds a UTC ISO 8601 formatter with milliseconds and a literal Z. Both formatting and parsing
 * go through it.
 */
package mong.moptt.extensions

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

abstract class IsoDates {
    companion object {
        /**
         * A new formatter is built on each call, so callers never share a SimpleDateFormat
         * instance.
         */
        fun createUtcFormat(): DateFormat {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format
        }

        /**
         * Delegates to formatIso8601, which uses the same pattern, so output from this method
         * parses back with parseUtc.
         */
        fun formatUtc(date: Date): String = date.formatIso8601()

        /**
         * Parses a date written in ISO 8601 form in UTC.
         */
        @JvmStatic
        fun parseUtc(data: String): Date = createUtcFormat().parse(data)
    }
}
