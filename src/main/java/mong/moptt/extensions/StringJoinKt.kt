@file:JvmName("StringJoinKt")

package mong.moptt.extensions

import H6.P
import H6.z

fun String.joinWithSeparator(separator: String, lastSeparator: String?): String =
    split(separator).joinToString(" ") { it.z() }.let {
        if (lastSeparator != null) {
            it.P(" ", lastSeparator)
        } else {
            it
        }
    }
