/*
 * Base ConstraintLayout for ad views that only carries an optional impression monitor for
 * subclasses or callers to set.
 */
package com.dalvovel.net.trek.ads.base

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalvovel.trek.impression.ImpressionMonitor

abstract class TrekBaseView : ConstraintLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    var impressionProvider: ImpressionMonitor? = null
}
