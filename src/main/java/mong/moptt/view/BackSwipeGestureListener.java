package mong.moptt.view;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import mong.moptt.GoBackGesture;

/**
 * The go-back gesture of MoPttActivity: a horizontal swipe in the configured direction (Right:
 * left to right, Left: right to left) drags the content along and, when flung or dragged past a
 * third of the width, goes back.
 */
public class BackSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final Activity activity;
    private final View content;
    private final GoBackGesture direction;
    private boolean dragging;

    public BackSwipeGestureListener(Activity activity, View content, GoBackGesture direction) {
        this.activity = activity;
        this.content = content;
        this.direction = direction;
    }

    private float signed(float dx) {
        return direction == GoBackGesture.Left ? -dx : dx;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        dragging = false;
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Only a mostly horizontal move in the go-back direction starts the drag.
        if (!dragging && (signed(dx) <= 0 || Math.abs(dx) < 2 * Math.abs(dy))) {
            return false;
        }
        dragging = true;
        content.setTranslationX(Math.max(0, signed(dx)) * (direction == GoBackGesture.Left ? -1 : 1));
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || signed(velocityX) <= 0 || Math.abs(velocityX) < 2 * Math.abs(velocityY)) {
            return false;
        }
        goBack();
        return true;
    }

    /**
     * Called by the activity on ACTION_UP: goes back when dragged far enough, else puts the
     * content back. Returns true when the touch was taken.
     */
    public boolean onTouchUp(MotionEvent event) {
        if (!dragging) {
            return false;
        }
        dragging = false;
        if (Math.abs(content.getTranslationX()) > content.getWidth() / 3f) {
            goBack();
        } else {
            content.animate().translationX(0).setDuration(150).start();
        }
        return true;
    }

    private void goBack() {
        dragging = false;
        content.setTranslationX(0);
        activity.onBackPressed();
    }
}
