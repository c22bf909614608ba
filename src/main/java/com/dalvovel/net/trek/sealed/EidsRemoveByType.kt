/*
 * Fixed set of identifier-type strings, one per hashed contact kind.
 */
package com.dalvovel.net.trek.sealed

sealed class EidsRemoveByType(val type: String) {

    object HASH_EMAIL : EidsRemoveByType("hashed_email")
    object HASH_PHONE : EidsRemoveByType("hashed_phone")
}
