/*
 * FrameLayout that caps its measured height at width divided by maxAspectRatio whenever its width
 * is exact. A ratio of 0 turns the cap off.
 */
package mong.moptt.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import mong.moptt.StyleableIds

class LimitAspectRatioFrameLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr) {

    var maxAspectRatio: Float = 0f

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        loadAttributes(context, attrs)
    }

    private fun loadAttributes(context: Context, attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, StyleableIds.limitAspectRatio).apply {
            // The ratio is given as "width:height"
            getString(0)?.split(":")?.let {
                // Example: "16:9" gives 1.78.
                maxAspectRatio = it[0].toFloat() / it[1].toFloat()
            }
            recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Without an exact width there is no size to derive a cap from, so measuring falls back to
        // plain FrameLayout.
        if (maxAspectRatio == 0f || MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // The height never exceeds width / maxAspectRatio
        val limitedHeight = (width / maxAspectRatio).toInt()
        // Example: a width of 1080 at 16/9 gives 607. An exact height of 800 shrinks to 607, 500
        // stays 500, and any other mode becomes AT_MOST 607.
        val heightSpec = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> {
                MeasureSpec.makeMeasureSpec(if (height > limitedHeight) limitedHeight else height, MeasureSpec.EXACTLY)
            }
            else -> {
                MeasureSpec.makeMeasureSpec(limitedHeight, MeasureSpec.AT_MOST)
            }
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec)
    }
}
