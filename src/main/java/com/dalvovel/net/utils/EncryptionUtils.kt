/*
 * Hashes a string with SHA-256 into 64 lowercase hex characters, one two-digit pair per byte;
 * empty input is returned unchanged.
 */
package com.dalvovel.net.utils

import java.security.MessageDigest

internal object EncryptionUtils {
    fun sha256(string: String): String =
        if (string.isEmpty()) {
            string
        } else {
            MessageDigest
                .getInstance("SHA-256")
                .digest(string.toByteArray())
                .fold("") { str, it ->
                    str + "%02x".format(it)
                }
        }
}
