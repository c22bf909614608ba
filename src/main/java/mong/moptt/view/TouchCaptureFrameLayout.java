/*
 * FrameLayout that hands each event seen by onInterceptTouchEvent to a settable listener. The
 * listener's return value decides whether this layout takes the gesture from its children.
 */
package mong.moptt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchCaptureFrameLayout extends FrameLayout {


    OnTouchListener touchListener;

    public TouchCaptureFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no listener set, touches are never intercepted.
        if (touchListener != null) {
            return touchListener.onTouch(this, event);
        }
        return false;
    }

    public void setOnInterceptTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
