/*
 * Immutable value pairing a blacklist string with a Long sync counter.
 */
package mong.moptt.service

data class BlacklistSyncData(
    val blacklist: String,
    val syncCounter: Long
)
