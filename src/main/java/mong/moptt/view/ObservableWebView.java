/*
 * Extends WebView so that each scroll-offset change reaches an optional RangeListener, in the same
 * way as Observable2DScrollView in this package. The listener lives in one field set through
 * setOnScrollChangedCallback; while it is null, scrolling only updates the WebView itself.
 */
package mong.moptt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private RangeListener onScrollChangedCallback;

    public RangeListener getOnScrollChangedCallback() {
        return onScrollChangedCallback;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The callback runs after the superclass so it sees the updated offsets: (l, t) are the
        // new left/top and (oldl, oldt) the previous ones.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null)
            onScrollChangedCallback.onRangeChanged(l, t, oldl, oldt);
    }

    public void setOnScrollChangedCallback(
            final RangeListener onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

}
