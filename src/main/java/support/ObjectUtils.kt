/*
 * Static helpers for falling back from null, forcing class initialization and casting only when
 * the type matches.
 */
package support

abstract class ObjectUtils {
    companion object {
        @JvmStatic
        fun firstNonNull(value: Any?, defaultValue: Any?): Any? {
            return valueOrDefault(value, defaultValue)
        }

        fun valueOrDefault(value: Any?, defaultValue: Any?): Any? {
            return value ?: defaultValue
        }

        // Forces the class to be loaded and initialized.
        @JvmStatic
        fun checkClass(klass: Class<*>): Class<*> {
            return try {
                // Passing true runs the class's static initializers if they have not run yet.
                Class.forName(klass.name, true, klass.classLoader)
                klass
            } catch (e: ClassNotFoundException) {
                // A class already in hand is expected to be found, so any failure is raised as an
                // AssertionError.
                throw AssertionError(e)
            }
        }

        @JvmStatic
        fun castIfInstance(value: Any, clazz: Class<*>?): Any? {
            // Returns null when clazz is null or when value is not an instance of it.
            return if (clazz?.isInstance(value) == true) clazz.cast(value)
            else null
        }
    }
}
