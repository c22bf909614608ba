package com.dalvovel.net.extension

import kotlin.math.roundToInt

/**
 * An ad's impression threshold, given as the visible share of the view in [0.0, 1.0], as the
 * percent ImpressionConfig.setCount takes (1..100; other values leave its default).
 */
fun getDetectPercent(impDetectPercent: Double): Int = (impDetectPercent * 100).roundToInt()
