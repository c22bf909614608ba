/*
 * Provides a predicate that returns false for every input, true or false.
 */
package support

abstract class BooleanSupport {
    companion object {
        @JvmStatic
        fun neverTrue(value: Boolean): Boolean = false
    }
}
