/*
 * A single overridden onScrollChanged forwards every change to the ScrollListener. A stop is found
 * by polling: lifting or cancelling a touch posts stopChecker, which compares getScrollY with the
 * value it saw last and reposts itself until two checks match, then calls the
 * ScrollStoppedListener. Focus scrolling is gated in two places by allowScrollToFocusedView. The
 * pending check is dropped when the stop listener is cleared or the view leaves its window.
 */
package mong.moptt.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view of the post content box. Reports every scroll change to a ScrollListener and, once
 * the finger is lifted and the position has stayed put for a short time, a ScrollStoppedListener.
 * Scrolling to a newly focused child can be turned off.
 */
public class CustomScrollView extends ScrollView {

    public interface ScrollListener {
        void onScrollChanged2(int l, int t, int oldl, int oldt);
    }

    public interface ScrollStoppedListener {
        void onScrollStopped();
    }

    /**
     * Milliseconds between position checks, so a stop is reported no sooner than 100 ms after the
     * finger lifts.
     */
    static final int STOP_CHECK_DELAY = 100;

    ScrollListener scrollListener;
    ScrollStoppedListener scrollStoppedListener;
    boolean allowScrollToFocusedView = true;
    /**
     * Scroll Y seen at the previous check; set on lift and on each check that finds movement.
     */
    int lastCheckedY;

    private final Runnable stopChecker = new Runnable() {
        @Override
        public void run() {
            // Still moving (fling): check again later.
            if (lastCheckedY != getScrollY()) {
                lastCheckedY = getScrollY();
                postDelayed(this, STOP_CHECK_DELAY);
            } else if (scrollStoppedListener != null) {
                scrollStoppedListener.onScrollStopped();
            }
        }
    };

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnScrollStoppedListener(ScrollStoppedListener listener) {
        scrollStoppedListener = listener;
        // Clearing the listener also cancels a pending check, which would otherwise keep polling
        // during a fling only to reach the null listener.
        if (listener == null) {
            removeCallbacks(stopChecker);
        }
    }

    public void setAllowScrollToFocusedView(boolean allow) {
        allowScrollToFocusedView = allow;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Only lift or cancel starts the polling, so drags with the finger down never report a
        // stop. Example: lift at Y 500; after 100 ms a fling has reached 620, so that is recorded
        // and rechecked; after 200 ms Y is still 620, so the stop is reported.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrollStoppedListener != null) {
            lastCheckedY = getScrollY();
            // Removing first keeps at most one pending check when touches end in quick succession.
            removeCallbacks(stopChecker);
            postDelayed(stopChecker, STOP_CHECK_DELAY);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Always keeps the focus bookkeeping; the scroll to the child is turned off in
        // computeScrollDeltaToGetChildRectOnScreen.
        super.requestChildFocus(child, focused);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // A delta of 0 means a focus change inside the box leaves the scroll position where it is.
        return allowScrollToFocusedView ? super.computeScrollDeltaToGetChildRectOnScreen(rect) : 0;
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // When disallowed, super is never called and the request reports false.
        return allowScrollToFocusedView && super.requestChildRectangleOnScreen(child, rectangle, immediate);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropped before detaching so the check never runs against a view that has left its
        // window.
        removeCallbacks(stopChecker);
        super.onDetachedFromWindow();
    }
}
