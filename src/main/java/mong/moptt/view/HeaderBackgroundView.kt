/*
 * Draws a decorative header: a large shadowed oval that spills above the top edge, a
 * radial-gradient oval inside it, and faint text clipped to the oval and sized to fill the width.
 * Colors switch on the theme's darkTheme flag. onSizeChanged must run before onDraw shows anything
 * useful, because it creates the gradient shader, picks the text and sizes textPaint. onDraw only
 * reads that state.
 */
package mong.moptt.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.ansi.ThemeManager
import java.util.Random

class HeaderBackgroundView constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    FrameLayout(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private val gradientPaint: Paint
    private val shadowPaint: Paint
    private val textPaint: Paint
    private var text = ""
    private var textBounds = Rect()
    private var shadowOffset = 0f
    private var shadowRadius = 0f

    init {
        // FrameLayout skips onDraw by default, so without this nothing would be painted.
        setWillNotDraw(false)

        val darkTheme = ThemeManager.from(context).darkTheme
        val metrics = context.resources.displayMetrics
        val density = metrics.density
        // For example, density 2 gives a 2.8 px downward shadow offset and a 12 px blur radius.
        shadowOffset = density * 1.4f
        shadowRadius = 6 * density

        gradientPaint = Paint()
        gradientPaint.isAntiAlias = true
        // Disable hardware acceleration so we can query shader pixel color
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, gradientPaint)

        shadowPaint = Paint()
        shadowPaint.isAntiAlias = true
        shadowPaint.color = if (darkTheme) 0xFFECECEC.toInt() else 0xFF101010.toInt()
        shadowPaint.setShadowLayer(
            shadowRadius, 0f, shadowOffset,
            if (darkTheme) 0x10000000 else 0x50000000
        )

        textPaint = Paint()
        textPaint.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        // Edit-mode previews get a plain color. At runtime, a SRC_IN color filter recolors every
        // drawn pixel to the theme color.
        if (isInEditMode) {
            textPaint.color = if (darkTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        } else {
            textPaint.colorFilter =
                PorterDuffColorFilter(
                    if (darkTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt(),
                    PorterDuff.Mode.SRC_IN
                )
        }
        // Alpha 10 out of 255 makes the text a faint watermark.
        textPaint.alpha = 10
    }

    private fun fitTextToWidth() {
        // The starting size is width divided by character count, for example 1080 / 5 = 216 for
        // "moptt". The loop then grows it 1 px at a time, re-measuring each step, until the glyph
        // bounds are at least the view width.
        textPaint.textSize = Math.round(width.toFloat() / text.length).toFloat()
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        while (textBounds.width() < width) {
            textPaint.textSize = textPaint.textSize + 1
            textPaint.getTextBounds(text, 0, text.length, textBounds)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // These locals shadow the view size: the oval is 1.5 times as wide and 2 times as tall.
        // For a 1000x300 view, that gives a 1500-wide oval from x -250 and from y -300.
        val width = width.toFloat() * 1.5f
        val height = height.toFloat() * 2.0f
        val startLeft = (this.width.toFloat() - width) / 2
        // The bottom of the oval sits above the view bottom by the shadow offset plus the radius,
        // leaving room for the shadow. At density 2 and height 300, that is 285.2.
        val ovalCenter = this.height - shadowOffset - shadowRadius
        val rectF = RectF(startLeft, -height / 2.0f, startLeft + width, ovalCenter)
        canvas.drawOval(
            rectF.left,
            rectF.top,
            rectF.right,
            rectF.bottom,
            shadowPaint
        )
        // The inner gradient oval is 1.5 view heights tall and ends 18 dp above the outer oval's
        // bottom.
        val shadowWidth = this.height.toFloat() * 1.5f
        // draw inner oval (iluminating)
        canvas.drawOval(
            startLeft,
            ovalCenter - shadowWidth - (18 * context.resources.displayMetrics.density),
            startLeft + width,
            ovalCenter - (18 * context.resources.displayMetrics.density),
            gradientPaint
        )
        val path = Path()
        path.addOval(rectF, Path.Direction.CW)
        // Clipping is applied after both ovals are drawn, so only the text is limited to the outer
        // oval's shape.
        canvas.clipPath(path)
        // Subtracting textBounds.top puts the glyph tops at y 0. Half the remaining height, using
        // 95% of the text height, is then added to center the text vertically.
        canvas.drawText(text, 0.0f,
            -textBounds.top + (this.height - textBounds.height() * 0.95f) / 2.0f, textPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        val darkTheme = ThemeManager.from(context).darkTheme
        // The gradient is centered at the top middle. Its radius is the view height, kept at least
        // 1 because RadialGradient rejects radii that are not positive.
        gradientPaint.shader = RadialGradient(
            this.width / 2.0f, 0.0f,
            Math.max(1.0f, this.height.toFloat()),
            if (darkTheme) 0xFFFFFFFF.toInt() else 0xFF303030.toInt(),
            if (darkTheme) 0xFFF0F0F0.toInt() else 0xFF181818.toInt(),
            Shader.TileMode.CLAMP
        )
        // Portrait always shows "moptt". Other orientations pick one of four phrases at random on
        // every size change, and fitTextToWidth then resizes the text to match.
        text =
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "moptt"
            else {
                val r = Random()
                when (r.nextInt(4)) {
                    0 -> "moptt groove"
                    1 -> "moptt rocks"
                    2 -> "it's moptt time"
                    else -> "let's moptt"
                }
            }
        fitTextToWidth()
    }

}
