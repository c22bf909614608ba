/*
 * Adjusts ARGB color ints, either scaling lightness through a ColorUtils HSL round trip or
 * replacing the alpha byte.
 */
package support

import androidx.core.graphics.ColorUtils

abstract class ColorMath {

    companion object {
        fun darkenColor(color: Int, fraction: Float): Int {
            val hsv = FloatArray(3)
            ColorUtils.colorToHSL(color, hsv)
            // Lightness shrinks proportionally, so fraction 0.25 turns 0.8 into 0.6.
            hsv[2] *= 1 - fraction
            return ColorUtils.HSLToColor(hsv)
        }

        fun lightenColor(color: Int, fraction: Float): Int {
            val hsv = FloatArray(3)
            ColorUtils.colorToHSL(color, hsv)
            // Lightness moves toward 1 by the fraction of the remaining gap, so 0.6 with fraction
            // 0.5 becomes 0.8.
            hsv[2] += (1 - hsv[2]) * fraction
            return ColorUtils.HSLToColor(hsv)
        }

        fun withAlpha(color: Int, alpha: Float): Int {
            // Alpha 0.5 truncates to 127 (0x7F) as the top byte, and the mask keeps only eight
            // bits.
            return (color and 0x00FFFFFF) or (((alpha * 255).toInt() and 0xFF) shl 24)
        }
    }
}
