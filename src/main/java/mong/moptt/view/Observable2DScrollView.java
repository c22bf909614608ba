/*
 * Extends the platform ScrollView so that an outside RangeListener is told of every scroll-offset
 * change and a ScaleGestureDetector sees every touch event. Call setOnScaleListener before touches
 * arrive, because onTouchEvent passes each event straight to the detector that method creates.
 */
package mong.moptt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class Observable2DScrollView extends android.widget.ScrollView {

    ScaleGestureDetector scaleDetector;

    /**
     * Optional; when null, scroll changes only update the view itself.
     */
    RangeListener scrollListener;

    public Observable2DScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnScrollListener(RangeListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    private void init() {
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null)
        {
            scrollListener.onRangeChanged(l, t, oldl, oldt);
        }
    }

    /**
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees the event first, but the result comes from the scroll view, so the
        // same event still drives normal scrolling.
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    public void setOnScaleListener(ScaleGestureDetector.SimpleOnScaleGestureListener listener) {
        // Each call replaces the detector, so only the most recent listener receives scale events.
        scaleDetector = new ScaleGestureDetector(getContext(), listener);
    }
}
