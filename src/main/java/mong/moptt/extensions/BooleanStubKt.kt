@file:JvmName("BooleanStubKt")

package mong.moptt.extensions

/**
 * A stub receiver to ignore.
 */
fun Boolean.Companion.alwaysFalse(@Suppress("UNUSED_PARAMETER") stub: Boolean): Boolean = false
