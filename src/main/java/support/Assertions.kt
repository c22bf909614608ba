/*
 * Soft checks and failures do nothing, while hard ones throw AssertionError.
 */
package support

abstract class Assertions {
    companion object {
        // Soft assertions are disabled and do nothing.
        @JvmStatic
        fun checkSoft(value: Boolean, message: String? = null) {
        }

        @JvmStatic
        fun checkHard(value: Boolean, message: String? = null) {
            // A null message yields an AssertionError with no detail text.
            if (!value) throw AssertionError(message)
        }

        @JvmStatic
        fun failSoft(msg: String) {
        }

        @JvmStatic
        fun failHard(msg: String) {
            throw AssertionError(msg)
        }
    }
}
