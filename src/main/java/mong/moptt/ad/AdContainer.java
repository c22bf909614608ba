package mong.moptt.ad;

import android.content.Context;
import android.widget.FrameLayout;

import mong.moptt.App;

/**
 * The banner area at the bottom of a screen. Ads are stand-ins here: the container stays empty
 * and takes no height unless ads are allowed and a banner was placed in it.
 */
public class AdContainer extends FrameLayout {
    /** Height of the last banner shown, so a new screen reserves it before its ad loads. */
    private static int previousAdHeight = 0;

    public AdContainer(Context context) {
        super(context);
    }

    public static int getPreviousAdHeight() {
        return previousAdHeight;
    }

    public static void resetPreviousAdHeight() {
        previousAdHeight = 0;
    }

    public void refreshAd() {
        setVisibility(App.isAdAllowed() && getChildCount() > 0 ? VISIBLE : GONE);
    }

    public void pauseAd() {
    }

    public void resumeAd() {
        refreshAd();
    }

    public void destroyAd() {
        removeAllViews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            previousAdHeight = h;
        }
    }
}
