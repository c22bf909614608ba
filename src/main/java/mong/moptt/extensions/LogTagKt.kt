@file:JvmName("LogTagKt")

package mong.moptt.extensions

/**
 * Simple class name, cut to 23 characters for use as a log tag.
 */
@JvmName("tagForObject")
fun tagFor(obj: Any): String = obj.tagFor()

fun Any.tagFor(): String {
    val tagAnyway = this::class.java.simpleName
    // Older Android releases reject log tags longer than 23 characters.
    return if (tagAnyway.length <= 23) tagAnyway else tagAnyway.substring(0, 23)
}
