package support

import io.realm.kotlin.types.RealmInstant
import kotlinx.datetime.Instant
import java.util.Date

fun RealmInstant.toDate(): Date = Date(toKotlinInstant().toEpochMilliseconds())

/**
 * For example, seconds -2 with nanos -500_000_000 becomes fromEpochSeconds(-3, 500_000_000), which
 * is -2.5 s.
 */
fun RealmInstant.toKotlinInstant(): Instant {
    val date: Long = epochSeconds // to epoch seconds
    val nanos: Int = nanosecondsOfSecond // to nanos

    // Before the epoch, borrow one second into the nanosecond part
    return if (date >= 0) Instant.fromEpochSeconds(date, nanos.toLong())
    else Instant.fromEpochSeconds(date - 1, nanos.toLong() + 1_000_000_000)
}

fun Instant.toRealmInstant(): RealmInstant {
    val seconds: Long = epochSeconds // to epoch seconds
    val nanos: Int = nanosecondsOfSecond // to nanos

    // This reverses toKotlinInstant: -3 s with 500_000_000 nanos becomes from(-2, -500_000_000).
    return if (seconds >= 0) RealmInstant.from(seconds, nanos)
    else RealmInstant.from(seconds + 1, nanos - 1_000_000_000)
}

/**
 * Date keeps only milliseconds, so the nanosecond part is always a whole number of milliseconds.
 */
fun Date.toRealm() = Instant.fromEpochMilliseconds(time).toRealmInstant()

/**
 * Invokes block with this scope as its receiver and returns its result.
 */
public inline fun <R> Any.runBlockWithReceiver(block: Any.() -> R): R = block()
