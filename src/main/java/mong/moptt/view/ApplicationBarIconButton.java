/*
 * An app-bar image button that sizes its icon through padding and can share its pressed look with
 * an attached label. The constructors read the icon and an optional scale from the style.
 * onSizeChanged turns that scale into equal padding on all four sides. attachLabel gives the label
 * its own copy of the button background and sends the label's touches through handleTouch, while
 * drawableStateChanged pushes each button state change onto that copy.
 */
package mong.moptt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import mong.moptt.R;

public class ApplicationBarIconButton extends AppCompatImageButton {
    public String tag;
    private TextView labelView;
    /**
     * Zero means no scale was set, so onSizeChanged leaves the padding alone.
     */
    private float iconScale = 0.0F;

    /**
     * Delegates with null attrs so the default style attribute still applies, then sets the icon
     * and tag.
     */
    public ApplicationBarIconButton(Context context, int iconResId, String tag) {
        this(context, null);
        this.setIconResource(iconResId);
        this.tag = tag;
    }

    private void setupDefaults() {
    }

    public ApplicationBarIconButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.actionbarIconButtonStyle);
    }

    public ApplicationBarIconButton(
            Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        TypedArray attrArray = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.src, R.attr.iconScale},
                style, 0);
        // Indices follow the requested array: 0 is src and 1 is iconScale, and -1 marks a missing
        // value; only positive scales are stored.
        int iconResId = attrArray.getResourceId(0, -1);
        if (iconResId != -1) {
            this.setIconResource(iconResId);
        }
        float iconScale = attrArray.getFloat(1, -1);
        if (iconScale > 0) {
            this.setIconScale(iconScale);
        }
        attrArray.recycle();
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 在此定制預設值
        this.setupDefaults();
    }

    // 同時支援 labelView 的 onTouch 事件
    private boolean handleTouch(View v, MotionEvent e) {
        // Down presses both views. Up releases only the button and clicks it; the label follows
        // through drawableStateChanged. Other actions copy the label's pressed state to both.
        // Returning false lets the label's own touch handling continue.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                v.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                performClick();
                break;
            default:
                boolean pressed = StateSet.stateSetMatches(
                        new int[]{android.R.attr.state_pressed}, v.getDrawableState());
                setPressed(pressed);
                v.setPressed(pressed);
        }
        return false;
    }

    public void setIconResource(int resId) {
        this.setImageResource(resId);
    }

    public void attachLabel(TextView labelView) {
        this.labelView = labelView;
        labelView.setClickable(true);
        // The background must be non-null; newDrawable gives the label a separate instance whose
        // state can be set without touching the button's.
        labelView.setBackground(getBackground().getConstantState().newDrawable());
        // 巧妙的使用 onTouchListener 同時控制外觀
        labelView.setOnTouchListener((view, event) -> handleTouch(view, event));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // update label view if it exists
        View labelView = this.labelView;
        if (labelView != null) {
            labelView.getBackground().setState(this.getDrawableState());
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        View labelView = this.labelView;
        if (labelView != null) {
            labelView.setBackground(null);
        }
        this.setImageDrawable(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (iconScale == 0) return;
        // Example: w=100, h=80, iconScale 0.6 gives round(80 × 0.2) = 16 per side, leaving an
        // 48-pixel icon area, 0.6 of 80; the check skips padding that is already right.
        int newSize = (int) Math.round(Math.min(w, h) * ((1.0 - this.iconScale) / 2.0));
        if (getPaddingLeft() != newSize) {
            this.setPadding(newSize, newSize, newSize, newSize);
        }
    }

    public void setIconAlpha(int value) {
        this.setImageAlpha(value);
    }

    public void setIconScale(float iconScale) {
        this.iconScale = iconScale;
    }
}
