package com.dalvovel.net.extension

import com.dalvovel.net.utils.EncryptionUtils

fun String.hashEmailWithSHA256() : String {
    // Removes only spaces and lowercases, so differently formatted copies of one address hash
    // alike.
    return EncryptionUtils.sha256(this.replace(" ".toRegex(),"").lowercase())
}

fun String.hashPhoneWithSHA256() : String {
    return EncryptionUtils.sha256(this.replace(" ".toRegex(),""))
}
