package com.dalvovel.net.trek.sealed

/**
 * Each object carries the string sent for the kind of hashed identifier.
 */
sealed class HashType(val type: String) {

    object UNKNOWN : HashType("unknown")
    object HASH_EMAIL : HashType("hashed_email")
    object HASH_PHONE : HashType("hashed_phone")
}
