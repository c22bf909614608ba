package com.dalvovel.net.trek.sealed

/**
 * Each object carries the string sent as a tracked entity's type.
 */
sealed class EntityType(val type: String) {

    object POST : EntityType("post")
}
