// Stand-in for realm-kotlin's RealmInstant (see io.realm.kotlin.types.RealmObject).
package io.realm.kotlin.types

/** A point in time as seconds and nanoseconds since the epoch. */
class RealmInstant private constructor(val epochSeconds: Long, val nanosecondsOfSecond: Int) : Comparable<RealmInstant> {
    override fun compareTo(other: RealmInstant): Int =
        compareValuesBy(this, other, { it.epochSeconds }, { it.nanosecondsOfSecond })

    override fun equals(other: Any?): Boolean = other is RealmInstant && compareTo(other) == 0

    override fun hashCode(): Int = (epochSeconds * 31 + nanosecondsOfSecond).hashCode()

    override fun toString(): String = "RealmInstant(epochSeconds=$epochSeconds, nanosecondsOfSecond=$nanosecondsOfSecond)"

    companion object {
        @JvmStatic
        fun now(): RealmInstant {
            val now = java.time.Instant.now()
            return RealmInstant(now.epochSecond, now.nano)
        }

        @JvmStatic
        fun from(epochSeconds: Long, nanosecondAdjustment: Int): RealmInstant {
            val seconds = epochSeconds + Math.floorDiv(nanosecondAdjustment.toLong(), 1_000_000_000L)
            return RealmInstant(seconds, Math.floorMod(nanosecondAdjustment.toLong(), 1_000_000_000L).toInt())
        }
    }
}
