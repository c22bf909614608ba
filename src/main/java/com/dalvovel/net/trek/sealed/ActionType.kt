package com.dalvovel.net.trek.sealed

/**
 * Each object carries the action string sent as the tracker report's type.
 */
sealed class ActionType(val action: String) {

    object READ_POST : ActionType("read_post")
}
