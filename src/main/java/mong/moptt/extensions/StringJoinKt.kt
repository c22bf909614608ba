/*
 * Splits on the separator, title-cases each piece's first character and joins the pieces with
 * spaces, so "foo_bar" with "_" becomes "Foo Bar". A non-null lastSeparator then replaces every
 * space.
 */
@file:JvmName("StringJoinKt")

package mong.moptt.extensions

fun String.joinWithSeparator(separator: String, lastSeparator: String?): String =
    split(separator).joinToString(" ") { it.replaceFirstChar(Char::titlecase) }.let {
        if (lastSeparator != null) {
            it.replace(" ", lastSeparator)
        } else {
            it
        }
    }
