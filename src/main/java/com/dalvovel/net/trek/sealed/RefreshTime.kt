package com.dalvovel.net.trek.sealed

/**
 * Each object carries a banner refresh interval in milliseconds.
 */
sealed class RefreshTime(val ms: Long) {

    object REFRESH_TIME_15000_MS : RefreshTime(15000L)
}
