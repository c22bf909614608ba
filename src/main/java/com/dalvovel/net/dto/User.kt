/*
 * Serializable user profile whose string fields default to empty; email, phone and fpId stay
 * mutable after decoding.
 */
package com.dalvovel.net.dto

@kotlinx.serialization.Serializable
data class User(
    val birthday: String = "",
    var email: String = "",
    val fbId: String = "",
    val gender: String = "",
    var phone: String = "",
    val meta: TrekJsonObject = TrekJsonObject(),
    var fpId: String = "",
) {

    // Serialized, but only writable from outside
    internal var eidsItems: List<EidsItem> = mutableListOf()

    /**
     * Stores the given list itself, replacing any earlier items.
     */
    fun setEidsItems(list: List<EidsItem>) {
        eidsItems = list
    }

}
