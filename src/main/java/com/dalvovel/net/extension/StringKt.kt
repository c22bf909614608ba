/*
 * Normalizes email and phone strings before hashing them with SHA-256, and checks their format.
 */
package com.dalvovel.net.extension

import com.dalvovel.net.utils.EncryptionUtils

fun String.hashEmailWithSHA256() : String {
    return EncryptionUtils.sha256(this.replace(" ".toRegex(),"").lowercase())
}

fun String.hashPhoneWithSHA256() : String {
    return EncryptionUtils.sha256(this.replace(" ".toRegex(),""))
}

fun String.isValidEmail(): Boolean =
    android.util.Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Only spaces are removed first, so "+44 1234 5678" becomes "+4412345678", which has 10 digits and
 * passes the 8 to 15 digit check.
 */
fun String.isValidPhone(): Boolean =
    this.replace(" ".toRegex(), "").matches("^\\+?[0-9]{8,15}$".toRegex())
