/*
 * Draws one faint dot per page in a row and a solid dot that marks the current page. A fractional
 * offset places the solid dot between two faint dots so it can follow a swipe. setCount and
 * setPosition store their values and invalidate; onMeasure sizes the row from count, and onDraw
 * reads count, position and offset on each draw.
 */
package mong.moptt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A row of dots, one per page; the filled dot slides with the pager (set by MoPttPageIndicator).
 */
public class MoPttPageIndicatorCircle extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int position;
    private float offset;

    public MoPttPageIndicatorCircle(Context context) {
        this(context, null);
    }

    public MoPttPageIndicatorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public void setPosition(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    public int getPosition() {
        return position;
    }

    /**
     * Looks up colorForeground on every draw, so the dots take the current theme's colour.
     */
    private int foreground() {
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, value, true);
        return value.data;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The slot is 10 dp, so at density 2 it is 20 px and five pages ask for 200 x 20; with a
        // count of 0 the view still asks for the width of one slot pair.
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * Math.max(count, 1) * 2, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This return also keeps the modulo below from dividing by zero.
        if (count <= 0) {
            return;
        }
        // For a 200 x 20 view with five pages, radius is 5, step is 20 and start is 60, so the
        // dots sit at x = 60, 80, 100, 120 and 140.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float start = (getWidth() - step * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(foreground());
        // setColor also sets alpha, so the faint alpha has to be applied after it.
        paint.setAlpha(80);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(start + i * step, cy, radius, paint);
        }
        paint.setAlpha(255);
        // Position 2 with offset 0.5 puts the solid dot at 60 + 2.5 × 20 = 110. Once position +
        // offset reaches count, the modulo wraps it back to the first dot.
        float x = start + ((position + offset) % count) * step;
        canvas.drawCircle(x, cy, radius, paint);
    }
}
