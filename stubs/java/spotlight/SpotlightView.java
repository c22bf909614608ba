/*
 * Stand-in for the tutorial-overlay library's SpotlightView (not served by the registry): a
 * dimmed overlay over the activity that lights up one view and shows a title and a text next
 * to it, until it is dismissed.
 */
package spotlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpotlightView extends FrameLayout {
    public enum DismissType {
        CLICK, OUTSIDE, ANYWHERE, SELF_VIEW
    }

    private final Activity activity;
    private DismissType dismissType = DismissType.CLICK;
    private ContentConfig contentConfig = new ContentConfig();
    private TargetConfig targetConfig = new TargetConfig();
    private final RectF target = new RectF();
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SpotlightView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public static SpotlightView with(Activity activity) {
        return new SpotlightView(activity);
    }

    public SpotlightView setDismissType(DismissType type) {
        dismissType = type;
        return this;
    }

    public DismissType getDismissType() {
        return dismissType;
    }

    public SpotlightView setContentConfig(ContentConfig config) {
        contentConfig = config;
        return this;
    }

    public SpotlightView setTargetConfig(TargetConfig config) {
        targetConfig = config;
        return this;
    }

    /** Shows the overlay over the activity, lighting up anchor. */
    public void show(View anchor) {
        int[] where = new int[2];
        anchor.getLocationInWindow(where);
        target.set(where[0], where[1], where[0] + anchor.getWidth(), where[1] + anchor.getHeight());

        Context context = getContext();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(contentConfig.title);
        title.setTextColor(contentConfig.accentColor);
        title.setTextSize(20);
        TextView text = new TextView(context);
        text.setText(contentConfig.text);
        text.setTextColor(0xFFFFFFFF);
        box.addView(title);
        box.addView(text);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        boolean below = contentConfig.gravity != Gravity.TOP;
        lp.gravity = below ? Gravity.TOP : Gravity.BOTTOM;
        if (below) {
            lp.topMargin = (int) target.bottom;
        }
        addView(box, lp);

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (contentConfig.animation != null) {
            startAnimation(contentConfig.animation);
        }
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    public void dismiss() {
        clearAnimation();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(targetConfig.overlayColor);
        if (targetConfig.shape == TargetConfig.Shape.CIRCLE) {
            float r = Math.max(target.width(), target.height()) / 2f;
            canvas.drawCircle(target.centerX(), target.centerY(), r, clear);
        } else {
            canvas.drawRoundRect(target, 16, 16, clear);
        }
        super.onDraw(canvas);
    }
}
