/*
 * Binds one native ad item to a reusable container view at a fixed list position. bind() is the
 * entry point: it tells the current ad its old container is being recycled, empties the container,
 * and then either attaches an ad view (created once through the factory) or starts a short display
 * timer and shows a loading placeholder. Changing the ad or the factory drops the cached view, so
 * the next bind creates a new one. The timer state drives isDisplayExpired().
 */
package app.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ansi.AppLog;

import java.util.Date;

import mong.moptt.R;
import mong.moptt.view.BaseAdView;

public class NativeAdViewBinder {
    int position;
    private AdItem ad;
    private BaseAdView view;
    private ViewFactory factory;
    private ViewGroup container;
    private boolean expired;
    private boolean timing;
    private long expireTime;
    NativeAdManager.Session session;
    /**
     * When set, the next attachView returns without adding or binding the view, and clears the
     * flag so only one display is skipped.
     */
    boolean skipDisplay;

    public NativeAdViewBinder(NativeAdManager.Session s, int position) {
        this.position = position;
        this.session = s;
    }

    private void attachView() {
        if (view == null) {
            AppLog.assertion("NativeAdViewBinder", "binding view is null");
            return;
        }
        if (skipDisplay) {
            AppLog.verbose("NativeAdViewBinder", "Skip display once");
            skipDisplay = false;
            return;
        }
        // The cached view may still sit in the container from an earlier bind; a view can have
        // only one parent, so it is detached before being added here.
        if (view.getParent() != container) {
            if (view.getParent() != null) {
                // remove ads from previous container
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
        // Binding runs after attaching, so the ad sees the view inside its current container.
        getAd().bindView(this);
    }

    private void clearView() {
        if (view != null) {
            this.view = null;
        }
    }

    private void setContainer(View container) {
        this.container = (ViewGroup) container;
        if (container != null) {
            // clear previous content of the container
            ((ViewGroup) container).removeAllViews();
        }
    }

    public boolean isDisplayExpired() {
        Date now = new Date();
        if (now.getTime() > expireTime) {
            AppLog.verbose("NativeAdViewBinder", "Exceeds display expired time for " + (now.getTime() - expireTime) + "ms");
        }
        // The timing check matters because expireTime starts at 0, so without it every binder
        // would count as expired before timing ever began.
        return this.timing && now.getTime() > expireTime;
    }

    public void resetViews() {
        if (container != null) {
            container.removeAllViews();
        }
        if (view == null) {
            return;
        }
        if (view.findViewById(R.id.icon) != null) {
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(null);
        }
        if (view.findViewById(R.id.headline) != null) {
            ((TextView) view.findViewById(R.id.headline)).setText("");
        }
        if (view.findViewById(R.id.body) != null) {
            ((TextView) view.findViewById(R.id.body)).setText("廣告載入中...");
        }
        // hide the content layout
        view.hideView(R.id.contentLayout);
    }

    public BaseAdView getView() {
        return view;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public AdItem getAd() {
        return ad;
    }

    public int getPosition() {
        return position;
    }

    public boolean isAdReady() {
        return getAd() != null && getAd().isReady();
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isTimingStarted() {
        return timing;
    }

    public boolean isShowing() {
        // The content layout is visible only after a successful bind, since resetViews hides it.
        return view != null
                && view.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE;
    }

    void startTimer() {
        // For example, if now is 1000 ms, expireTime becomes 1300, and isDisplayExpired turns true
        // from 1301 onward.
        expireTime = new Date().getTime() + 300l;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void startTiming() {
        // Only the first call sets the deadline, so repeated binds while the ad is not ready do
        // not push expiry back.
        if (!timing) {
            this.timing = true;
            startTimer();
        }
    }

    public void setAd(AdItem ad) {
        // This compares identity, so rebinding the same ad keeps the cached view.
        if (this.ad != ad) {
            this.ad = ad;
            clearView();
        }
    }

    public void setViewFactory(ViewFactory f) {
        if (this.factory != f) {
            this.factory = f;
            clearView();
        }
    }

    public boolean bind(View container) {
        if (getAd() != null) {
            getAd().onViewRecycled(container);
        }
        setContainer(container);
        if (isAdReady()) {
            // A ready ad stops the timer, so a later bind that is not ready starts a fresh
            // deadline.
            this.timing = false;
            if (this.view == null) {
                this.view = factory.createView(getAd(), getContainer());
            }
            attachView();
            return true;
        } else {
            startTiming();
            resetViews();
            return false;
        }
    }

    public interface ViewFactory {
        BaseAdView createView(AdItem ad, ViewGroup parent);
    }
}
