/*
 * Sets one fixed bit in a flag word and leaves the other bits unchanged.
 */
package support

abstract class BitFlags {

    companion object {
        @JvmStatic
        fun withFlag(flags: Int): Int {
            return flags or 0x04000000
        }
    }
}
