/*
 * Keeps a shared pool of loaded native ads for one placement and hands them to view binders
 * through a Session. Networks are built from AppConfig in reloadNetworks, push ads back through
 * pushReadyAd, and get reloaded by releaseUnusedNetworks when no stored ad is left for them. The
 * pool is a SortedList ordered by network priority, then by load time. A Session owns the binders
 * of one screen; it sets itself as the manager's current session before each call, and waiting
 * binders are served first-in first-out as ads arrive.
 */
package app.ads;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.SortedList;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.ansi.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mong.moptt.EventBusWrapper;
import mong.moptt.FeatureFlag;
import mong.moptt.service.AppConfig;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NativeAdManager {
    String tag = "NativeAdManager";
    private AdNetwork[] networks;
    /**
     * Pool of ready ads shared by all sessions of this manager; index 0 is always the ad to hand
     * out next.
     */
    private SortedList sortedAds = new SortedList(AdItem.class, new SortedList.Callback() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AdItem) o1, (AdItem) o2);
        }

        // The change callbacks are empty, so adding or removing ads notifies nobody;
        // notifyAdsChanged is called explicitly instead.
        @Override
        public void onInserted(int position, int count) {

        }

        @Override
        public void onRemoved(int position, int count) {

        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {

        }

        @Override
        public void onChanged(int position, int count) {

        }

        // Items and contents count as equal only for the same instance, so two ads that compare
        // equal still both stay in the list.
        public boolean isSameItem(AdItem item1, AdItem item2) {
            return item1 == item2;
        }

        @Override
        public boolean areItemsTheSame(Object o1, Object o2) {
            return isSameItem((AdItem) o1, (AdItem) o2);
        }

        public boolean isSameContent(AdItem item1, AdItem item2) {
            return item1 == item2;
        }

        @Override
        public boolean areContentsTheSame(Object o1, Object o2) {
            return isSameContent((AdItem) o1, (AdItem) o2);
        }

        // Orders by host priority, then by loadedAt so the older ad comes first. Two google ads
        // with priority 0 loaded at 1000 and 2000 give -1 for the first, so it is handed out
        // before the newer one.
        public int compareItems(AdItem item1, AdItem item2) {
            if (item1.getHost().getPriority() < item2.getHost().getPriority()) {
                return -1;
            } else if (item1.getHost().getPriority() > item2.getHost().getPriority()) {
                return 1;
            } else {
                // when they're the same network
                if (item1.getLoadedAt() != item2.getLoadedAt()) {
                    return item1.getLoadedAt() < item2.getLoadedAt() ? -1 : 1;
                } else {
                    return 0;
                }
            }
        }
    });
    private int limit;
    private Session session = null;
    private ArraySet classFilter = null;
    private int placement;

    /**
     * A null classFilter allows every network class. Registering with the event bus lets a posted
     * AppConfig rebuild the networks later; the tag is suffixed after the first reloadNetworks, so
     * that call logs under the plain tag.
     */
    public NativeAdManager(Class[] classFilter, int maxLimit, int placement) {
        this.limit = maxLimit;
        this.placement = placement;
        if (classFilter != null) {
            this.classFilter = new ArraySet();
            this.classFilter.addAll(Arrays.asList(classFilter));
        }
        reloadNetworks(AppConfig.getInstance());
        EventBusWrapper.getInstance().register(this);

        tag = tag + "@" + getPlacementName();
    }

    /**
     * Linear search by network name, used so reloadNetworks keeps existing network instances
     * instead of replacing them.
     */
    private AdNetwork findNetwork(String name) {
        if (networks == null) {
            return null;
        }
        for (AdNetwork n : networks) {
            if (n.getNetworkName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Counts pooled ads per network name, then calls loadAd on networks whose isReady returns true
     * when they hold no pooled ad, or when they host the ad just taken and hold at most one more.
     * With two google ads pooled, taking a google ad still counts 2, so google is not reloaded;
     * with one it is.
     */
    private void releaseUnusedNetworks(AdItem currentItem) {
        // release networks who holds none now
        Map<String, Integer> netCount = new HashMap<>();
        for (int i = 0; i < sortedAds.size(); i++) {
            String name = ((AdItem) sortedAds.get(i)).getHost().getNetworkName();
            Integer prev = netCount.containsKey(name) ? netCount.get(name) : 0;
            netCount.put(name, prev + 1);
        }
        for (AdNetwork n : networks) {
            if (n.isReady()) {
                int count = netCount.containsKey(n.getNetworkName()) ? netCount.get(n.getNetworkName()) : 0;
                // when 0, always load.
                // when ad is going to display, load at the point no more ad left for the same network
                if (count == 0 || (currentItem != null && n == currentItem.getHost() && count <= 1)) {
                    n.loadAd();
                }
            }
        }
    }

    public Session createSession(Context ctx) {
        Session s = new Session(ctx, this);
        setSession(s);
        return s;
    }

    /**
     * Pops the head of the pool; an ad whose canRelease returns true is dropped and the next one
     * is tried, so this returns null only when the pool runs out.
     */
    public AdItem getNextAd() {
        if (sortedAds.size() == 0) {
            return null;
        }
        AdItem topAd = null;
        topAd = (AdItem) sortedAds.removeItemAt(0);
        if (topAd.canRelease()) {
            // top ad is taken out of the list, try again with next ad
            return getNextAd();
        }
        return topAd;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Used for analytics and log tags; any placement other than the two codes is reported as
     * unknown.
     */
    protected String getPlacementName() {
        return this.placement == AdNetwork.PLACEMENT_LIST
                ? "post_list" : this.placement == AdNetwork.PLACEMENT_CONTENT
                ? "post_content" : "unknown";
    }

    public Session getSession() {
        return session;
    }

    /**
     * Empty here; sessions still call it after every pool or binder change.
     */
    void notifyAdsChanged() {
        // nothing to do by default
    }

    /**
     * Called each time an ad leaves the pool for a binder, so the ad's own network can be reloaded
     * early.
     */
    void onAdUsed(AdItem item) {
        releaseUnusedNetworks(item);
    }

    public void releaseIdleNetworks() {
        releaseUnusedNetworks(null);
    }

    /**
     * Networks deliver loaded ads here. When there is no session, or isCompatible returns false
     * for the current session, the ad is first offered to a waiting binder and stored in the pool
     * only if none takes it; otherwise the ad is neither offered nor stored.
     */
    void pushReadyAd(AdItem ad) {
        // skip ads that the current session rejects
        if (session == null || !ad.isCompatible(session)) {
            AppLog.verbose(tag, "Push ready ad " + ad.getClass().getSimpleName());
            if (session == null || !session.offerAd(ad)) {
                sortedAds.add(ad);
            }
            notifyAdsChanged();
        }
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Runs on the main thread for each AppConfig posted on the event bus and also from the
     * constructor. A network is kept only if the config lists it for this placement and the class
     * filter allows it; an existing instance with the same name is reused, so its state survives a
     * config change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reloadNetworks(AppConfig config) {
        ArrayList<AdNetwork> nets = new ArrayList();
        // Any placement that is not the list placement reads the content priority list.
        String placementKey = this.placement == AdNetwork.PLACEMENT_LIST ? "list" : "content";
        boolean useMediation = FirebaseRemoteConfig.getInstance().getBoolean(FeatureFlag.UseNativeAdMediation.getValue());
        AppLog.verbose(tag, "Use mediation: " + useMediation);

        if (config.hasNativeAdPriority(placementKey, "google")) {
            if (classFilter == null || classFilter.contains(GoogleAdLoader.class)) {
                GoogleAdLoader n = (GoogleAdLoader) findNetwork("google");
                nets.add(n == null ? new GoogleAdLoader(this, placement) : n);
            }
        }
        // With mediation on, only the google loader is eligible and no sorting happens.
        if (!useMediation) {
            if (config.hasNativeAdPriority(placementKey, "aseal")) {
                if (classFilter == null || classFilter.contains(AsealAdNetwork.class)) {
                    AsealAdNetwork n = (AsealAdNetwork) findNetwork("aseal");
                    nets.add(n == null ? new AsealAdNetwork(this, placement) : n);
                }
            }
            // The inline network is offered only for the content placement.
            if (placement == AdNetwork.PLACEMENT_CONTENT) {
                if (config.hasNativeAdPriority(placementKey, "aseal-i")) {
                    if (classFilter == null || classFilter.contains(AsealInlineAdNetwork.class)) {
                        AsealInlineAdNetwork n = (AsealInlineAdNetwork) findNetwork("aseal-i");
                        nets.add(n == null ? new AsealInlineAdNetwork(this, placement) : n);
                    }
                }
            }
            if (config.hasNativeAdPriority(placementKey, "facebook")) {
                if (classFilter == null || classFilter.contains(FacebookAdLoader.class)) {
                    FacebookAdLoader n = (FacebookAdLoader) findNetwork("facebook");
                    nets.add(n == null ? new FacebookAdLoader(this, placement) : n);
                }
            }
            // Ascending getPriority, so the network listed earliest in the config is first;
            // networks missing from the list share 100 and sort last.
            Collections.sort(nets, (AdNetwork o1, AdNetwork o2) -> {
                // on ascending order. smaller priority comes first.
                if (o1.getPriority() < o2.getPriority()) {
                    return -1;
                } else if (o1.getPriority() > o2.getPriority()) {
                    return 1;
                } else {
                    return 0;
                }
            });
        }

        // The array replaces the old one at once; networks dropped by the new config are no longer
        // reloaded by releaseUnusedNetworks.
        this.networks = nets.toArray(new AdNetwork[nets.size()]);
        AppLog.verbose(tag, "ad networks priority (" + getPlacementName() + "):  " + Arrays.toString(this.networks));
    }

    /**
     * Per-screen state: the binders it created, the ads it has shown, binders still waiting for an
     * ad, and the current board filter. It draws from its manager's shared pool.
     */
    public static class Session {
        String tag = "NativeAdManagerSession";
        Context context;
        NativeAdManager manager;
        ArrayList<NativeAdViewBinder> ads = new ArrayList<>();
        /**
         * A set, so each ad is destroyed only once in clear even if several binders used it.
         */
        ArraySet<AdItem> shownAds = new ArraySet<>(); // because an ad may appear multiple times in ads list
        ArrayList<NativeAdViewBinder> requests = new ArrayList<>(); // view binders waiting for ads
        String boardName;
        String[] boards = null;

        Session(Context context, NativeAdManager manager) {
            this.context = context;
            this.manager = manager;
            tag = tag + "(" + manager.getPlacementName() + ")";
        }

        /**
         * Collects first and removes afterwards, so the loop index is not shifted by removals. It
         * removes the pooled ads for which isCompatible(this) returns true, then makes this the
         * current session and notifies.
         */
        private void removeInvalidAds() {
            ArrayList<AdItem> removeAds = new ArrayList<>();
            for (int i = 0; i < manager.sortedAds.size(); i++) {
                AdItem ad = (AdItem) manager.sortedAds.get(i);
                if (ad.isCompatible(this)) {
                    removeAds.add(ad);
                }
            }
            if (removeAds.size() > 0) {
                AppLog.info(tag, "Remove " + removeAds.size() + " invalidated native ads");
                for (AdItem ad: removeAds) {
                    manager.sortedAds.remove(ad);
                }
                activate().notifyAdsChanged();
            }
        }

        /**
         * Change is detected by reference, not content. setBoard always builds a new array, so
         * any non-null board counts as changed; only null to null does not.
         */
        public void updateBoards(String[] boards) {
            boolean changed = this.boards != boards;
            this.boards = boards;

            if (changed) {
                removeInvalidAds();
                manager.releaseIdleNetworks();
            }

        }

        /**
         * Reflects the manager's shared pool, not ads already bound to this session's binders.
         */
        public boolean hasAds() {
            return manager.sortedAds.size() > 0;
        }

        /**
         * Destroys every ad this session has shown through its host network, and forgets all
         * binders and pending requests.
         */
        public void clear() {
            AppLog.verbose(tag, "Clear native ad session");
            // the manager's ads are shared globally, so they are kept here
            ads.clear();
            requests.clear();
            for (AdItem ad : shownAds) {
                ad.getHost().destroyAd(ad);
            }
            shownAds.clear();
        }

        /**
         * Clears the manager's session only if this session is still the current one, so a newer
         * session is never detached by an older one.
         */
        public void detach() {
            if (manager.getSession() == this) {
                manager.setSession(null);
            }
        }

        public int getAdCount() {
            return ads.size();
        }

        String[] getBoards() {
            return boards;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            AppLog.verbose(tag, "Finalized");
        }

        public Context getContext() {
            return this.context;
        }

        /**
         * Throws IndexOutOfBoundsException when no binder has been created yet.
         */
        public NativeAdViewBinder getLastBinder() {
            return ads.get(ads.size() - 1);
        }

        // makes this the manager's current session
        public NativeAdManager activate() {
            manager.setSession(this);
            return manager;
        }

        /**
         * The binder is tracked by the session so that pause, resume, markDisplayable and
         * showLateAd reach it.
         */
        public NativeAdViewBinder newBinder(int position) {
            NativeAdViewBinder b = new NativeAdViewBinder(this, position);
            ads.add(b);
            return b;
        }

        /**
         * Gives a newly loaded ad to the oldest waiting binder and returns true, so pushReadyAd
         * does not also store it in the pool; returns false when nobody is waiting.
         */
        boolean offerAd(AdItem ad) {
            if (requests.size() > 0) {
                NativeAdViewBinder binder = requests.remove(0);
                binder.setAd(ad);
                recordShown(ad);
                activate().onAdUsed(ad);
                // A binder whose timing has started already tried to show without an ad; it is
                // shown now only while its container exists and the 300 ms display window is open,
                // otherwise it is marked expired so showLateAd can refresh it.
                if (binder.isTimingStarted()) {
                    // if the display has passed expired time, do not display ad again.
                    if (binder.getContainer() != null && !binder.isDisplayExpired()) {
                        AppLog.verbose(tag, "Show pending display ad again");
                        binder.skipDisplay = false;
                        showAd(binder, binder.getContainer());
                    } else {
                        AppLog.verbose(tag, "Ad ready too late, skip showing");
                        binder.setExpired(true);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * For binders inside the visible range that are not showing yet, whose adapter item at
         * their position is the binder itself and which already have a view, the next attachView
         * is skipped once.
         */
        public void markDisplayable(ListView listView) {
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();
            // A single visible row means the list has not been laid out with a range worth
            // checking, so nothing is marked.
            if (firstVisible == lastVisible) {
                // only one item visible
                return;
            }
            Adapter adapter = listView.getAdapter();
            for (NativeAdViewBinder b : ads) {
                if (b.isShowing()) {
                    continue;
                }
                int pos = b.position;
                // The count check keeps getItem within the adapter's bounds when binder positions
                // are stale.
                if (pos >= firstVisible && pos <= lastVisible && adapter.getCount() > b.position) {
                    if (adapter.getItem(b.position) == b) {
                        if (b.getView() != null) {
                            // skip next time this native ad displays
                            b.skipDisplay = true;
                        }
                    }
                }
            }
        }

        /**
         * Only binders holding an ad are paused; pauseAll and resumeAll have to be called as a
         * pair by the host screen.
         */
        public void pauseAll() {
            for (NativeAdViewBinder b : ads) {
                if (b.getAd() != null) {
                    b.getAd().onPause();
                }
            }
        }

        public void resumeAll() {
            for (NativeAdViewBinder b : ads) {
                if (b.getAd() != null) {
                    b.getAd().onResume();
                }
            }
        }

        void recordShown(AdItem ad) {
            shownAds.add(ad);
        }

        /**
         * Three outcomes: a pooled ad is bound at once; otherwise a new binder joins the waiting
         * list and networks with no pooled ads start loading; a binder already waiting with its
         * timing started gets a fresh 300 ms window and networks are asked again.
         */
        public void requestAd(NativeAdViewBinder binder) {
            AppLog.verbose(tag, "Request ad");
            AdItem ad = activate().getNextAd();
            if (ad != null) {
                AppLog.verbose(tag, "Peek a ready ad");
                binder.setAd(ad);
                recordShown(binder.getAd());
                activate().onAdUsed(binder.getAd());
            } else if (!requests.contains(binder)) {
                AppLog.verbose(tag, "No ad available, add to request list");
                requests.add(binder);
                activate().releaseIdleNetworks();
            } else if (binder.isTimingStarted()) {
                binder.startTimer();
                activate().releaseIdleNetworks();
            }
            // Runs on every path, including the one where a binder already waiting has not started
            // timing and nothing else happens.
            activate().notifyAdsChanged();
        }

        /**
         * Wraps the single board in a new array, so any non-null board counts as a change in
         * updateBoards.
         */
        public void setBoard(String board) {
            AppLog.info(tag, "Set board name: " + board);
            this.boardName = board;
            updateBoards(boardName == null ? null : new String[]{boardName});
        }

        /**
         * bind returns false when the ad is missing or not ready; the binder then starts timing
         * and shows its placeholder, and only the log differs between those cases.
         */
        public void showAd(NativeAdViewBinder binder, View container) {
            AppLog.verbose(tag, "Show native ad at position "+ binder.position);
            if (binder.bind(container)) {
                AppLog.verbose(tag, "Show native ad " + binder.getAd().getClass().getSimpleName());
            } else if (binder.getAd() != null) {
                AppLog.verbose(tag, binder.getAd().getClass().getSimpleName() + " is not ready to show");
            } else {
                AppLog.verbose(tag, "No available ad to show");
            }
        }

        /**
         * Finds the first visible binder that is not showing and whose ad arrived after its window
         * expired, then refreshes the whole adapter so getView binds it again.
         */
        public void showLateAd(ListView listView) {
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();
            if (firstVisible == lastVisible) {
                // only one item visible
                return;
            }
            for (NativeAdViewBinder b : ads) {
                int pos = b.position;
                if (pos < firstVisible || pos > lastVisible) {
                    continue;
                }
                if (b.isShowing()) {
                    continue;
                }
                if (b.isExpired()) {
                    AppLog.verbose(tag, "Show late response ad");
                    ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                    b.skipDisplay = false;
                    break; // only need to refresh earlier one
                }
            }
        }
    }
}
