@file:JvmName("BooleanStubKt")

package mong.moptt.extensions

/**
 * A stub receiver to ignore.
 */
fun kotlin.jvm.internal.d_2.alwaysFalse(@Suppress("UNUSED_PARAMETER") stub: Boolean): Boolean = false
