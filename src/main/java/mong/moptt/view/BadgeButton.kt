/*
 * Builds a compound button from an inflated layout that holds an icon, a label and a numeric
 * badge. Construction reads text and src from XML, then sets a ripple background whose base is a
 * theme colour, shifted with ColorMath depending on dark theme and drawn with a fading linear
 * gradient. The icon is recoloured once per image with a white gradient; the `tinted` flag blocks
 * a second pass until an image setter clears it. onSizeChanged retries tinting, because a vector
 * icon can only be rasterised after measuring. Press changes go to PressFeedback.
 */
package mong.moptt.view

import app.ansi.AppLog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.VectorDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import app.ansi.ThemeManager

import mong.moptt.R
import mong.moptt.StyleableIds

import support.ColorMath

class BadgeButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = R.attr.badgeButtonStyle
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Last id given to setImageResource, starting at -1; repeating the same id returns early, so
     * the icon is not reloaded and retinted.
     */
    private var imageResource: Int = -1

    /**
     * True once the shown icon has been replaced by its tinted bitmap, so that bitmap is never
     * tinted a second time.
     */
    private var tinted = false

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without attaching, then added as this FrameLayout's single child.
        val holder = inflater.inflate(R.layout.view_badge_button, this, false)
        addView(holder)

        if (attrs != null) {
            val ta = getContext().obtainStyledAttributes(attrs, R.styleable.pairAttrs)
            val text = ta.getString(R.styleable.pairAttrs_android_text)
            val src = ta.getDrawable(R.styleable.pairAttrs_android_src)
            // Runs before layout: a bitmap icon is tinted at once, but a vector icon has no
            // measured size yet, so its tint waits for onSizeChanged.
            setImageDrawable(src)
            setText(text)
            ta.recycle()
        }

        val tv = TypedValue()
        // theme color used as ripple and background base
        context.theme.resolveAttribute(2130968873, tv, true)
        val alpha = tv.data
        // One empty state set matches every state, so the ripple uses this colour whether or not
        // the button is pressed.
        val alphaList = ColorStateList(
            arrayOf(intArrayOf()),
            intArrayOf(alpha)
        )
        // Dark theme lightens by 0.2 and applies alpha 0.7; light theme lightens by 0.3, darkens
        // by 0.3 and applies alpha 0.5.
        val back =
            if (ThemeManager.getInstance().darkTheme) {
                ColorMath.withAlpha(ColorMath.lightenColor(alpha, 0.2f), 0.7f)
            } else {
                ColorMath.withAlpha(ColorMath.darkenColor(ColorMath.lightenColor(alpha, 0.3f), 0.3f), 0.5f)
            }

        val backDrawable = makeGradientDrawable(back)
        // With a null mask, RippleDrawable bounds the ripple by its content layer.
        background = RippleDrawable(alphaList, backDrawable, null)
    }

    private fun makeGradientDrawable(color: Int): Drawable {
        val drawable = PaintDrawable()
        drawable.shape = RectShape()
        drawable.setCornerRadius(15f)
        drawable.shaderFactory = GradientShaderFactory(color)
        return drawable
    }

    /**
     * Creates a new shader on each resize, so the gradient is scaled to the drawable's current
     * size.
     */
    internal class GradientShaderFactory(private val color: Int) :
        ShapeDrawable.ShaderFactory() {

        /**
         * Starts at the centre with full colour and ends with transparent at twice the size. For
         * 100x40 in light theme the axis runs from (50,20) to (200,80), so it fades toward the
         * bottom right. In dark theme it ends at (-200,-80). CLAMP keeps the far half solid.
         */
        override fun resize(width: Int, height: Int): Shader {
            val dark = ThemeManager.getInstance().darkTheme
            val prop = if (dark) { -2f } else { 2f }
            return LinearGradient(
                width * 0.5f, height * 0.5f, width * prop, height * prop,
                intArrayOf(
                    color,
                    Color.TRANSPARENT
                ), null,
                Shader.TileMode.CLAMP
            )
        }
    }

    /**
     * Returns the tinted bitmap, or null when it is already tinted or no bitmap can be obtained.
     */
    private fun tintIcon(): Bitmap? {
        if (tinted)
            return null
        val imageView = findViewById<ImageView>(R.id.button_icon)
        val bitmap: Bitmap = getIconBitmap() ?: return null
        val width = bitmap.width
        val height = bitmap.height
        AppLog.log("Tint button ${getText()} ${width} x ${height}")
        val outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outBitmap)
        // Copies the source first, so the later SRC_IN pass keeps the icon's alpha shape.
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        val dark = ThemeManager.getInstance().darkTheme
        // Both ends of the gradient are white; alpha runs from f0 to 80 in dark theme and from a0
        // to 30 in light theme.
        val lo = if (dark) { 0xf0ff_ffff.toInt() } else { 0xa0ff_ffff.toInt() }
        val hi = if (dark) { 0x80ff_ffff.toInt() } else { 0x30ff_ffff }


        val paint = Paint()
        val shader: Shader = LinearGradient(
            0F,
            0F,
            width.toFloat(),
            height.toFloat(),
            lo,
            hi,
            Shader.TileMode.CLAMP
        )
        paint.shader = shader
        // SRC_IN paints the gradient only where the copied icon has pixels, scaled by their alpha.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        imageView.setImageDrawable(BitmapDrawable(resources, outBitmap))
        tinted = true
        return outBitmap
    }

    private fun getIconBitmap(): Bitmap? {
        val imageView = findViewById<ImageView>(R.id.button_icon)

        // Vector drawables are rasterised at view size and bitmap drawables are used as they are;
        // any other drawable yields null.
        return if ((imageView.drawable is VectorDrawable
                        || imageView.drawable is VectorDrawableCompat))
        {
            val v = if (imageView.drawable is VectorDrawable) {
                imageView.drawable as VectorDrawable
            } else {
                imageView.drawable as VectorDrawableCompat
            }

            // Before the first layout both sizes are zero, so null is returned and onSizeChanged
            // retries.
            if (imageView.measuredWidth > 0 && imageView.measuredHeight > 0) {
                // Fits the aspect ratio to the shorter side. For a 120x80 view and a 24x24 vector:
                // w = 80/24*24 = 80, h = 80.
                val (w, h) = if (imageView.measuredWidth > imageView.measuredHeight) {
                    val w1 = (imageView.measuredHeight.toFloat() / v.intrinsicHeight * v.intrinsicWidth).toInt()
                    val h1 = imageView.measuredHeight
                    w1 to h1
                } else {
                    val w1 = imageView.measuredWidth
                    val h1 = (imageView.measuredWidth.toFloat() / v.intrinsicWidth * v.intrinsicHeight).toInt()
                    w1 to h1
                }

                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Bounds equal the bitmap size, so the vector scales to fill it.
                v.setBounds(0, 0, canvas.width, canvas.height)
                v.draw(canvas)
                bitmap
            } else null
        } else {
            val b = imageView.drawable
            (b as? BitmapDrawable)?.bitmap
        }
    }

    protected fun finalize() {
        background = null
    }

    fun getText() = findViewById<TextView>(R.id.button_label).text.toString()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    protected override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        AppLog.log("Button ${getText()} size changed $w x $h")
        // Measured sizes are now known; once the icon is tinted, this call returns without work.
        tintIcon()
    }

    fun setBadge(n: Int) {
        val tv = findViewById<TextView>(R.id.badge)

        // Zero or a negative count hides the badge entirely.
        if (n > 0) {
            tv.visibility = VISIBLE
            tv.text = n.toString()
        } else {
            tv.visibility = GONE
        }
    }

    fun setImageDrawable(drawable: Drawable?) {
        // The new drawable is untinted, so the flag is cleared before tintIcon runs.
        tinted = false
        findViewById<ImageView>(R.id.button_icon).setImageDrawable(drawable)
        tintIcon()
    }

    fun setImageResource(res: Int) {
        if (imageResource == res)
            return
        imageResource = res
        tinted = false
        findViewById<ImageView>(R.id.button_icon).setImageResource(res)
        tintIcon()
    }

    fun setImageScale(scale: Float) {
        findViewById<View>(R.id.button_icon).run {
            scaleX = scale
            scaleY = scale
        }
    }

    override fun setPressed(pressed: Boolean) {
        // Compared before super, because super updates isPressed; feedback fires only on real
        // transitions.
        val changed = pressed != isPressed
        super.setPressed(pressed)
        if (changed) {
            PressFeedback.apply(this, pressed)
        }
    }

    fun setText(text: String?) {
        findViewById<TextView>(R.id.button_label).text = text
    }
}
