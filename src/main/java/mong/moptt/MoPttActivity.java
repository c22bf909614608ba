/*
 * Wraps each subclass layout in a host view with an optional app bar menu, a bottom ad banner and
 * an inset scrim, and ties the page to the per-task PTT session. setContentView inflates the
 * layout and builds the menu through the subclass hooks setupMenuPopup and addContextMenuItems.
 * updateContentLayout then picks one of three marker host classes and rebuilds the view tree only
 * when that kind changes. While the page is resumed it listens for bus events and disconnect
 * notices, and it caches page states as JSON so a lost login can be replayed by StateRestorer,
 * which reports back through onCompleted, onFailed and onCancelled. Touches and keys go first to
 * tutorials, the open menu and the back-swipe detector, and launches pass through a guard that
 * drops new ones until the last one returns.
 */
package mong.moptt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ads.GoogleNativeAd;

import org.greenrobot.eventbus.Subscribe;

import events.ScreenOrientationEvent;

import app.imgur.PhotoPicker;

import com.google.android.gms.common.GoogleApiAvailability;

import spotlight.ContentConfig;
import spotlight.SpotlightView;
import spotlight.TargetConfig;

import support.CounterToggle;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.Target;

import app.ansi.AppLog;
import app.ansi.DialogHelper;
import app.ansi.ForwardConfirmListener;
import app.ansi.Log2;
import app.ansi.PairCallback;
import app.ansi.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import mong.moptt.ad.AdContainer;
import mong.moptt.extensions.ActivityProgressKt;
import mong.moptt.extensions.FlagDefaults;
import mong.moptt.extensions.ViewExtensionsKt;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.ForegroundClientAgent;
import mong.moptt.ptt.LoginPageState;
import mong.moptt.ptt.PageState;
import mong.moptt.ptt.PageStateHistory;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttClientManager;
import mong.moptt.ptt.StateRestorer;
import mong.moptt.view.AppBar;
import mong.moptt.view.BackSwipeGestureListener;
import mong.moptt.view.GoBackGestureDisableEvent;
import mong.moptt.view.GoBackGestureEnableEvent;
import mong.moptt.view.Progress;

import org.greenrobot.eventbus.ThreadMode;

public class MoPttActivity extends BaseActivity implements AppBar.ActionListener, StateRestorer.RestorerCallback {

    /**
     * Shared by every instance: the time the latest page-state restoration began.
     * onRestoreInstanceState skips saved states whose save time is not newer than this, so states
     * saved before a restoration started are not replayed again.
     */
    private static long restoreTimestamp;
    /**
     * Class of the activity last resumed. onPause clears it only if it still names this class, so
     * a late pause does not wipe the entry of an activity that resumed after this one.
     */
    public static Class lastActivityClass;

    /**
     * When true, canShowShowcase returns true even for ids already marked as shown, so one-shot
     * tutorials appear every time.
     */
    static final boolean skipAdCheck = FlagDefaults.isDisabled(false);

    /**
     * Request code given to the Play services error dialog. onActivityResult matches it and
     * finishes on cancellation instead of passing the result to the superclass.
     */
    private static final int REQUEST_PLAY_SERVICES = 0xFF01;

    /**
     * OR-ed into each menu node id by addMenuItems so onContextItemSelected can tell app bar
     * entries from other context items. For example, id 5 becomes 0xEEE005 and is masked back to
     * 5; the round trip holds only for ids whose set bits do not overlap the flag.
     */
    private static final int MENU_ITEM_ID_FLAG = 0xEEE000;

    /**
     * Created in setContentView only when gestures are enabled at that moment; dispatchTouchEvent
     * also hands it each finger lift.
     */
    private BackSwipeGestureListener edgeSwipeDetector;
    private AdContainer adBanner;
    /**
     * Page states read from the saved bundle or copied from the session; onResume replays them
     * while restoringPageStates is set.
     */
    private PageStateHistory savedPageStates;

    /**
     * Showcase shown by showShowcase, cleared by its hide listener. While it is non-null,
     * dispatchTouchEvent passes every touch straight to the views.
     */
    ShowcaseView showcaseView;
    /**
     * Spotlight tutorial currently on screen; dismissShowcase removes it and sets this back to
     * null.
     */
    SpotlightView tutorialView;
    /**
     * Runs once when dismissShowcase removes the tutorial, then is set to null.
     */
    PairCallback tutorialCallback;

    /**
     * Configuration orientation read in onCreate and updated by onConfigurationChanged; isPortrait
     * and isLandscape compare against it.
     */
    protected int orientation;
    /**
     * Display rotation last seen by onLayoutChanged. createMenuPopup puts the landscape menu on
     * the left for ROTATION_270 and on the right for any other landscape rotation.
     */
    protected int rotation;

    /**
     * Top-level menu nodes gathered by addContextMenuItems; findMenuItem searches only this level
     * and not the children of submenus.
     */
    ArrayList<MenuNode> menuItems;
    private AppBar menuPopup;

    /**
     * Vertical wrapper holding the host, the ad banner and the scrim in bottom bar mode; it is
     * built only while the banner has no parent.
     */
    private ViewGroup linearContainer;
    /**
     * Current host. Its class records which layout scheme it was built for, so updateContentLayout
     * can tell whether the tree must be rebuilt.
     */
    private ViewGroup contentHost;
    /**
     * Root last passed to setContentView; setContentView(int) empties it so its children can be
     * placed in a new host.
     */
    private ViewGroup previousHost;
    private View contentView;
    private GestureDetector gestureDetector;

    /**
     * Set after onFirstInit runs and saved in the bundle, so a recreated activity does not repeat
     * the first-init work.
     */
    private boolean initialized = false;

    /**
     * Read from the launching intent's "RequestCode" extra, -1 when the extra is absent; it is
     * carried across recreation through the bundle.
     */
    protected int requestCode = -1;

    /**
     * Created with the activity, so posted work runs on its looper; used to delay tutorials and to
     * move disconnect handling off the notifying thread.
     */
    private Handler handler = new Handler();

    /**
     * Lets onStart call onLayoutChanged on the first start only.
     */
    private boolean firstStart = true;
    /**
     * Must be set before setContentView(int) for the back-swipe detector to be created.
     */
    private boolean gestureEnabled = false;
    /**
     * Read by updateContentLayout: puts the ad banner below the host and drops the bottom inset
     * margins, because the scrim then sits as a row under the banner.
     */
    private boolean bottomBarMode = false;
    private boolean autoLoginEnabled = true;
    /**
     * When true, dispatchTouchEvent swallows every touch before any other handling.
     */
    private boolean touchBlocked = false;
    /**
     * Set when saved or session page states should be replayed on resume; the restorer callbacks
     * clear it.
     */
    private boolean restoringPageStates = false;
    /**
     * One-shot flag set by markInitialized that suppresses the next replay in onResume; onResume
     * clears it afterwards.
     */
    private boolean skipRestore = false;
    /**
     * When false, onSaveInstanceState stores no page-state JSON or timestamp.
     */
    private boolean saveStatesEnabled = true;
    /**
     * Result of setupMenuPopup for the latest popup; the menu calls guarded by this flag rely on
     * menuPopup being non-null whenever it is true.
     */
    private boolean hasMenuBar = false;
    /**
     * Set by an orientation or rotation change and cleared once onLayoutChanged has rebuilt the
     * menu for it.
     */
    private boolean orientationChanged = false;

    // True while the activity is stopped
    private boolean stopped = true;

    /**
     * Cached page-state JSON. After the first successful encoding, encodePageStates returns this
     * value without encoding again.
     */
    private String pageStatesJson = null;

    /**
     * Class name plus identity hash in hex, so log lines from two instances of one class can be
     * told apart.
     */
    protected final String logTag = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Read from the launching intent. markExternalLaunch copies it into outgoing intents, and
     * returnToMainPage then finishes instead of opening MainActivity.
     */
    protected boolean fromExternal = false;
    protected boolean paused = true;

    /**
     * Stays true from a guarded launch until onActivityResult or onResume resets it;
     * launchInProgress is true only while the launch runnable executes.
     */
    boolean launching = false;
    boolean launchInProgress = false;

    /**
     * Receives the gesture disable and enable bus events; the callbacks it is given suspend or
     * resume the back-swipe detector.
     */
    CounterToggle gestureQueue = new CounterToggle();

    /**
     * gesturesSuspended is cleared by dispatchTouchEvent after it feeds one cancel to the
     * detector, while gesturesBlocked stays set until resume and keeps the detector bypassed.
     */
    boolean gesturesSuspended = false;
    boolean gesturesBlocked = false;

    /**
     * Strip of bottom-inset height tinted with the menu background, so content does not show
     * through under the navigation bar.
     */
    private View scrimView = null;

    /**
     * Larger of the system and navigation bar insets, with the bottom raised to the display
     * cutout's bottom; set by onApplyWindowInsets and used for every margin in
     * updateContentLayout.
     */
    private Insets systemInsets = Insets.NONE;

    /**
     * Sends the user to the main page with auto-login off and marked as a return from a closed
     * connection.
     */
    private void onConnectionErrorDialogClick(DialogInterface dialog, int which) {
        returnToMainPage(false, true);
    }

    private void showConnectionErrorDialog() {
        DialogHelper.showMessageWithListener(this, "好像有什麼東西出錯了導致連線中斷，請嘗試重新登入", "唉呀！", 1, (dialog, which) -> onConnectionErrorDialogClick(dialog, which));
    }

    /**
     * Used when the connection drops while a restoration is already running; the restorer has
     * already been cancelled and the client marked stale.
     */
    private void onRestoreInterrupted() {
        returnToMainPage(false, true);
    }

    /**
     * Created lazily. Its initial height is the last known ad height so the layout does not jump,
     * and onConfigurationChanged resets that height when the orientation flips.
     */
    private AdContainer getAdBanner() {
        if (adBanner == null) {
            adBanner = new AdContainer(this);
            adBanner.setId(R.id.ad_banner);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdContainer.getPreviousAdHeight());
            adBanner.setLayoutParams(params);
        }
        return adBanner;
    }

    /**
     * Sets both flags, so the next touch makes dispatchTouchEvent cancel any gesture the detector
     * is tracking.
     */
    private Unit suspendGestures() {
        gesturesSuspended = true;
        gesturesBlocked = true;
        return null;
    }

    private void handleConnectionClosed(PttClient.ConnectionClosedEvent event) {
        // A close that was expected returns at once in handleConnectionResult; only an unexpected
        // close leads to a dialog or navigation.
        handleConnectionResult(event.expected);
    }

    /**
     * Called by the client's disconnect callback, possibly off the main thread, so the handling is
     * posted to this activity's handler.
     */
    private Unit onConnectionClosed(PttClient.ConnectionClosedEvent event) {
        AppLog.verbose(logTag, "Received connection closed event");
        handler.post(() -> handleConnectionClosed(event));
        return null;
    }

    /**
     * Clears both flags so the detector gets touches again from the next event.
     */
    private Unit resumeGestures() {
        gesturesSuspended = false;
        gesturesBlocked = false;
        return null;
    }

    private void refreshContentLayout() {
        updateContentLayout(false);
    }

    /**
     * Records the insets for updateContentLayout, schedules a relayout, and returns insets with
     * the side occupied by the menu zeroed so the children do not pad that edge twice. The bottom
     * is zeroed only when the menu sits at the bottom and is not always shown.
     */
    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Insets spCut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

        // Takes the larger value on each side. For example, a system bottom of 0 with a navigation
        // bottom of 48 gives 48, and a cutout bottom of 60 would then raise it to 60.
        Insets combined = Insets.max(sys, nav);
        systemInsets = combined;
        systemInsets = Insets.of(combined.left, combined.top, combined.right, Math.max(combined.bottom, spCut.bottom));

        // Posted instead of run at once, so the layout pass happens after inset dispatch has
        // finished.
        v.post(() -> refreshContentLayout());

        // Gravity comes from createMenuPopup: BOTTOM in portrait, LEFT or RIGHT in landscape.
        final int gravity = menuPopup.getGravity();

        return new WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(
                gravity == Gravity.LEFT ? 0 : sys.left,
                sys.top,
                gravity == Gravity.RIGHT ? 0 : sys.right,
                gravity == Gravity.BOTTOM && !menuPopup.isAlwaysShowMenu() ? 0 : sys.bottom))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(
                        gravity == Gravity.LEFT ? 0 : nav.left,
                        nav.top,
                        gravity == Gravity.RIGHT ? 0 : nav.right,
                        gravity == Gravity.BOTTOM && !menuPopup.isAlwaysShowMenu() ? 0 : nav.bottom)).build();
    }

    /**
     * Stops a running restoration and records the cancellation in the session state.
     */
    private void onStopRestoreConfirm(DialogInterface dialog, int which) {
        StateRestorer.cancelRecovery();
        getSessionState().setRestoreCancelled(true);
    }

    /**
     * Runs when the Play services dialog is cancelled and shows a plain warning instead.
     */
    private void showGooglePlayMissingDialog(DialogInterface dialog) {
        DialogHelper.showMessage(this, "未安裝Google Play Services有可能會造成App部分功能運作不正常。若有發生任何問題請洽客服信箱尋求協助。", "哎唷！", 1);
    }

    /**
     * Delayed entry point for showTutorialAt; the check against already-shown ids was made when
     * the delay was scheduled.
     */
    private void onShowcaseDelayed(long shotId, SpotlightView showcase, View targetView, ForwardConfirmListener listener) {
        showTutorialView(shotId, showcase, targetView, listener);
    }

    /**
     * Calls again with zero delay, so the showcase is built now instead of being rescheduled.
     */
    private void showShowcaseDelayed(long id, String title, String text, Target targetConfig, OnShowcaseEventListener listener) {
        showShowcase(id, title, text, targetConfig, 0, listener);
    }

    /**
     * Retry used by showShowcaseOnLayout until the content view has been measured.
     */
    private void showShowcaseWithDelay(long id, String title, String text, int icon, boolean tinted, OnShowcaseEventListener listener) {
        showShowcaseOnLayout(id, title, text, icon, tinted, listener);
    }

    /**
     * Runs inside runGuarded. The fromExternal flag is copied first so the new activity also
     * finishes back to its caller.
     */
    private void startActivityInternal(Intent aIntent) {
        markExternalLaunch(aIntent);
        super.startActivity(aIntent);
    }

    /**
     * Puts the request code in the "RequestCode" extra, which the started activity reads into its
     * requestCode field in onCreate.
     */
    private void startActivityForResultInternal(Intent aIntent, int aRequestCode, ActivityResultLauncher launcher) {
        aIntent.putExtra("RequestCode", aRequestCode);
        markExternalLaunch(aIntent);

        launcher.launch(aIntent);
    }

    /**
     * Same extra as the launcher path, but uses the platform's startActivityForResult, so the
     * reply arrives in onActivityResult.
     */
    private void launchForResult(Intent aIntent, int aRequestCode) {
        aIntent.putExtra("RequestCode", aRequestCode);
        markExternalLaunch(aIntent);
        super.startActivityForResult(aIntent, aRequestCode);
    }

    /**
     * Static hook called last in onSaveInstanceState with the class name and the caller's name;
     * its body is empty.
     */
    protected static void onSaveExtras(Bundle savedInstanceState, String id, String prefix) {

    }

    /**
     * Places contentView, menuPopup and scrimView in a host that matches the current mode,
     * swapping the host class when the mode changes. When update is true, or becomes true because
     * the host or wrapper was replaced, the views are re-added and the root is set again;
     * otherwise only the layout params are refreshed.
     */
    private void updateContentLayout(boolean update) {
        // The scrim exists whenever there is a menu bar or a bottom bar, and its tint is refreshed
        // on every pass in case the theme changed.
        if (hasMenuBar || bottomBarMode) {
            if (scrimView == null) {
                scrimView = new View(this);
            }
            scrimView.setBackgroundColor(menuPopup.getOpaqueBackgroundColor());
        }

        ViewGroup hostContainer;
        if (hasMenuBar) {
            final int gravity = menuPopup.getGravity();
            ViewGroup.MarginLayoutParams contentParams;
            ViewGroup.MarginLayoutParams menuParams;

            // Always-shown menu: a FrameLayout overlays the menu on full-size content at the
            // menu's gravity, so the content is not shrunk.
            if (menuPopup.isAlwaysShowMenu()) {
                // The host class acts as the marker of the current scheme; a different class means
                // a fresh host and a full re-add of the views.
                if (!(contentHost instanceof SideFrameLayout)) {
                    if (contentHost != null) {
                        contentHost.removeAllViews();
                    }

                    contentHost = new SideFrameLayout(this);
                    update = true;
                }

                contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Without the ad banner, the scrim is a bottom-aligned strip exactly as tall as
                // the bottom inset.
                if (!bottomBarMode) {
                    FrameLayout.LayoutParams bparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, systemInsets.bottom);
                    bparams.gravity = Gravity.BOTTOM;
                    scrimView.setLayoutParams(bparams);
                }

                FrameLayout.LayoutParams frameParams;
                // Portrait: the menu spans the width and is lifted by the bottom inset, and the
                // scrim stays invisible until onMenuVisibilityChanged shows it. In landscape the
                // scrim is gone and the menu fills the height at its side.
                if (isPortrait()) {
                    scrimView.setVisibility(View.INVISIBLE);
                    frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    menuParams = frameParams;
                    menuParams.setMargins(0, 0, 0, bottomBarMode ? 0 : systemInsets.bottom);
                } else {
                    scrimView.setVisibility(View.GONE);
                    frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    menuParams = frameParams;
                }
                frameParams.gravity = gravity;
            } else {
                // Sliding menu: a RelativeLayout lets the content give up room to the menu through
                // margins.
                if (!(contentHost instanceof RelativeFrameLayout)) {
                    if (contentHost != null) {
                        contentHost.removeAllViews();
                    }

                    contentHost = new RelativeFrameLayout(this);
                    update = true;
                }

                if (!bottomBarMode) {
                    RelativeLayout.LayoutParams bparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, systemInsets.bottom);
                    bparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    scrimView.setLayoutParams(bparams);
                }

                RelativeLayout.LayoutParams relativeParams;
                if (isPortrait()) {
                    // Portrait with a sliding menu: the scrim is visible and the menu is pinned to
                    // the bottom above the inset.
                    scrimView.setVisibility(View.VISIBLE);
                    relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    menuParams = relativeParams;

                    contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    menuParams.setMargins(0, 0, 0, bottomBarMode ? 0 : systemInsets.bottom);

                    // An unpinned menu reserves room under the content. For example, a slide
                    // distance of 120 and a bottom inset of 48 give a bottom margin of 168, or 120
                    // in bottom bar mode; a pinned menu reserves nothing.
                    contentParams.setMargins(0, 0, 0, menuPopup.isPinned() ? 0 : menuPopup.getSlideDistance() + (bottomBarMode ? 0 : systemInsets.bottom));
                } else {
                    scrimView.setVisibility(View.GONE);
                    relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    menuParams = relativeParams;
                    contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Landscape: the menu aligns to the right edge for RIGHT gravity and to the
                    // left edge otherwise, inset by the side system bars.
                    relativeParams.addRule(gravity == Gravity.RIGHT ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);

                    menuParams.setMargins(systemInsets.left, 0, systemInsets.right, 0);

                    // The room is reserved only on the menu's side. For example, with LEFT
                    // gravity, a left inset of 24 and a slide distance of 120, the left margin is
                    // 144 and the right margin 0; a pinned menu gets 0 on both sides.
                    contentParams.setMargins(!menuPopup.isPinned() && menuPopup.getGravity() != Gravity.RIGHT ? systemInsets.left + menuPopup.getSlideDistance() : 0, 0, !menuPopup.isPinned() && menuPopup.getGravity() != Gravity.LEFT ? systemInsets.right + menuPopup.getSlideDistance() : 0, 0);
                }
            }

            menuPopup.setLayoutParams(menuParams);
            contentView.setLayoutParams(contentParams);
            // Views are added as content, menu, scrim, so the scrim draws over the menu and the
            // menu over the content.
            if (update) {
                contentHost.addView(contentView);
                contentHost.addView(menuPopup);
                contentHost.addView(scrimView);
            }

            hostContainer = contentHost;
        }
        else {
            // No menu bar: a plain frame fills the screen with the content, and any scrim left
            // from an earlier scheme is detached.
            if (!(contentHost instanceof PlainFrameLayout)) {
                if (contentHost != null) {
                    contentHost.removeAllViews();
                }

                contentHost = new PlainFrameLayout(this);
                update = true;
            }

            contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (update) {
                contentHost.addView(contentView);
                if (scrimView != null) {
                    ViewExtensionsKt.removeFromParent(scrimView);
                }
            }

            hostContainer = contentHost;
        }

        // Bottom bar mode: the host gets weight 1 so it takes all the height above the banner and
        // scrim.
        if (bottomBarMode) {
            if (update) {
                LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                weightParams.weight = 1.0f;
                contentHost.setLayoutParams(weightParams);
            }

            View ad = getAdBanner();

            // If not added yet, wrap container along with ad.
            if (ad.getParent() == null) {
                LinearLayout newLayout = new LinearLayout(this);
                newLayout.setOrientation(LinearLayout.VERTICAL);

                // The new wrapper must become the content view, so the final step is forced even
                // when the host itself was unchanged.
                update = true;

                newLayout.addView(contentHost);
                newLayout.addView(ad);

                if (scrimView != null) {
                    ViewExtensionsKt.removeFromParent(scrimView);
                }

                // The scrim is detached first because a view can have only one parent; it becomes
                // the last row, under the banner.
                newLayout.addView(scrimView);
                linearContainer = newLayout;
            }

            // As a row below the banner the scrim is always visible and as tall as the bottom
            // inset, so it covers the navigation bar area.
            LinearLayout.LayoutParams scrimParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, systemInsets.bottom);
            scrimView.setLayoutParams(scrimParams);
            scrimView.setVisibility(View.VISIBLE);

            hostContainer = linearContainer;
        }

        // The root is replaced only when the tree changed, and the insets listener is attached to
        // the new host so inset changes keep driving relayouts.
        if (update) {
            previousHost = hostContainer;

            setContentView(hostContainer);
            if (menuPopup != null) {
                ViewCompat.setOnApplyWindowInsetsListener(contentHost, (v, insets) -> onApplyWindowInsets(v, insets));
            }
        }
    }

    /**
     * Walks the node tree. A node with children becomes a submenu filled recursively; any other
     * node becomes a plain item, and each id carries the flag.
     */
    private void addMenuItems(Menu m, Iterable<MenuNode> items) {
        for (MenuNode item : items) {
            if (item.children != null) {
                addMenuItems(m.addSubMenu(0, item.id | MENU_ITEM_ID_FLAG, 0, item.title), Arrays.asList(item.children));
                continue;
            }

            m.add(0, item.id | MENU_ITEM_ID_FLAG, 0, item.title);
        }
    }

    // Ignores a new launch until the current one has returned to this activity
    private void runGuarded(Runnable runnable) {
        // For example, a second startActivity issued after the first returned from its runnable,
        // but before onActivityResult or onResume, is dropped. Calls made from inside the running
        // launch pass because launchInProgress is still true.
        if (launching && !launchInProgress) {
            return;
        }

        launching = true;
        launchInProgress = true;

        try {
            runnable.run();
        } finally {
            launchInProgress = false;
        }
    }

    /**
     * Called when the menu's icons change visibility; it relays out the content so its margins
     * follow the menu.
     */
    private void onMenuDismiss(Object o) {
        refreshMenu();
    }

    /**
     * Returns null when the subclass's setupMenuPopup declines, and sets hasMenuBar from that
     * answer as a side effect. Context menu registration moves from the old popup to the new one
     * only when there are menu items.
     */
    private AppBar createMenuPopup() {
        AppBar popup = new AppBar(this, isPortrait() ? Gravity.BOTTOM : rotation == android.view.Surface.ROTATION_270 ? Gravity.LEFT : Gravity.RIGHT);
        popup.setId(R.id.menu_popup);

        if (hasMenuBar = setupMenuPopup(popup, contentView)) {
            ArrayList<MenuNode> menuItems = new ArrayList<>();
            addContextMenuItems(menuItems);

            // The other-options entry is added only when the subclass contributed at least one
            // node; that entry opens the context menu built from menuItems.
            if (menuItems.size() > 0) {
                this.menuItems = menuItems;

                popup.addOtherOptionsItem();
                if (menuPopup != null) {
                    unregisterForContextMenu(menuPopup);
                }

                registerForContextMenu(popup);
            }

            popup.actionListener = this;
            popup.iconsVisibilityListener = (event) -> onMenuDismiss(event);
            // Lets the scrim follow the menu when the always-show setting is toggled.
            popup.setVisibilityListener(R.id.always_show_menu, (s) -> onMenuVisibilityChanged(popup, s));

            return popup;
        }

        return null;
    }

    /**
     * Acts only when the menu is always shown and the scrim is not GONE, that is in portrait or in
     * bottom bar mode. It then shows the scrim in the menu's background color, or makes it
     * invisible.
     */
    private void onMenuVisibilityChanged(AppBar popup, boolean s) {
        if (popup.isAlwaysShowMenu() && scrimView != null && scrimView.getVisibility() != View.GONE) {
            scrimView.setVisibility(s ? View.VISIBLE : View.INVISIBLE);

            if (s) {
                scrimView.setBackgroundColor(menuPopup.getBackgroundColor());
            }
        }
    }

    /**
     * Encodes the session page states into JSON and caches the result. Any exception during
     * encoding yields null, and onSaveInstanceState then stores nothing.
     */
    private String encodePageStates() {
        try {
            if (pageStatesJson == null) {
                PageStateHistory history = new PageStateHistory();
                history.setStates(getPageStateArray());
                pageStatesJson = history.toJson();
            }

            return pageStatesJson;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replays the session's page states after the user accepts the restore prompt.
     */
    private void onRestoreAccept(DialogInterface dialog, int which) {
        restoreFromStates();
    }

    /**
     * Declining the restore prompt returns to the main page with auto-login off.
     */
    private void onRestoreDecline(DialogInterface dialog, int which) {
        returnToMainPage(false, true);
    }

    private void showRestoreDialog() {
        DialogHelper.showDialog(this, "好像有什麼東西出錯了導致連線中斷，要嘗試回復嗎？", "唉呀！", 3, (dialog, which) -> onRestoreAccept(dialog, which), (dialog, which) -> onRestoreDecline(dialog, which));
    }

    /**
     * Opens the context menu registered on the popup; onCreateContextMenu fills it from menuItems.
     */
    @Override
    public void onOtherOptionsClick() {
        openContextMenu(getMenuPopup());
    }

    /**
     * Finishes when the activity was started from outside. Otherwise it brings MainActivity back
     * with the two flags as extras, clearing the activities above it and reusing the existing
     * instance.
     */
    public void returnToMainPage(boolean enableAutoLogin, boolean isBackFromConnClosed) {
        if (fromExternal) {
            finish();
        }
        else {
            AppLog.verbose(logTag, "Go back to main page");

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("IsBackFromConnClosed", isBackFromConnClosed);
            intent.putExtra("AllowAutoLogin", enableAutoLogin);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Goes through the guarded startActivity, so it is dropped while an earlier launch has
            // not yet returned.
            startActivity(intent);
        }
    }

    /**
     * Clears focus first, so the field does not bring the keyboard back up.
     */
    protected void hideKeyboard(View view) {
        view.clearFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void dismissProgress() {
        ActivityProgressKt.removeLoadingOverlay(this);
    }

    /**
     * Reports the screen to analytics when the class name yields one, runs the subclass's
     * onPageReady hook, and only then marks the page initialized.
     */
    protected void onFirstInit() {
        final String screen = getScreenName();
        if (getScreenName() != null) {
            getAnalytics().setCurrentScreen(this, screen, null);
        }

        onPageReady();
        initialized = true;
    }

    protected boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected boolean isPortrait() {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected void resetInitialized() {
        initialized = false;
    }

    /**
     * Does nothing when the close was expected. Otherwise it offers a restore when the session can
     * be replayed, shows an error when no restoration is running, and aborts a running restoration
     * before sending the user back.
     */
    void handleConnectionResult(boolean result) {
        if (result) {
            return;
        }

        dismissProgress();

        Runnable handler;
        if (canRestoreStates()) {
            handler = () -> showRestoreDialog();
        } else {
            if (!StateRestorer.running) {
                handler = () -> showConnectionErrorDialog();
            }
            else {
                StateRestorer.cancelRecovery();
                // The running restoration cannot go on over a dead connection, so it is stopped
                // and the client marked stale before leaving.
                getPttController().markClientStale();

                handler = () -> onRestoreInterrupted();
            }
        }

        handler.run();
    }

    /**
     * Subclass hook. Returning true gives the page a menu bar and the popup is kept; the default
     * returns false, so no menu is built.
     */
    protected boolean setupMenuPopup(AppBar menu, View contentView) {
        return false;
    }

    protected void onPageReady() {
    }

    protected void onLayoutRefresh() {
    }

    protected void onRestoreError(Exception e) { }

    /**
     * Runs on the first start and after each orientation change. It refreshes the rotation,
     * rebuilds the menu when needed, refreshes the layout and the ad, dismisses any tutorial
     * without marking it shown, and broadcasts the new orientation.
     */
    protected void onLayoutChanged() {
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Rotation is checked as well as orientation, because switching between the two landscape
        // rotations changes which side the menu belongs on.
        if (rotation != display.getRotation()) {
            rotation = display.getRotation();
            orientationChanged = true;
        }

        // Rebuilt rather than moved, because the menu's gravity is fixed when the popup is
        // created.
        if (hasMenuBar && orientationChanged) {
            rebuildMenuPopup();
            orientationChanged = false;
        }

        refreshMenu();

        if (adBanner != null) {
            adBanner.refreshAd();
        }

        onLayoutRefresh();
        dismissShowcase(false);

        EventBusWrapper.getInstance().post(new ScreenOrientationEvent(getResources().getConfiguration().orientation));
    }

    /**
     * Bus events arrive on the main thread; the queue receives suspendGestures for the detector.
     */
    protected void onGoBackGestureDisabled() {
        gestureQueue.countUp(() -> suspendGestures());
    }

    protected void registerPageListener() {
        // Set in onResume and cleared in onPause, so disconnects are handled only by the resumed
        // page.
        getPttController().setOnDisconnected((Function1<PttClient.ConnectionClosedEvent, Unit>) event -> onConnectionClosed(event));
    }

    /**
     * Needs at least two states, a login state first followed by the pages to reopen; fewer is a
     * no-op. When the first state is not a login state, the user is sent to the main page with
     * auto-login on.
     */
    void restorePageStates(PageStateHistory store, boolean silent) {
        if (store.getStates().length < 2) {
            return;
        }

        Log2.info(logTag, "Start restore page states");
        AppLogger.getInstance().debug(logTag, "Start restore page states");

        // Stored in the shared static so that bundles saved before this moment are skipped by
        // onRestoreInstanceState.
        restoreTimestamp = System.currentTimeMillis();

        AppLog.verbose(logTag, "Restore time:" + restoreTimestamp);
        PageState state = (PageState) store.getQueue().peek();

        if (!(state instanceof LoginPageState)) {
            returnToMainPage(true, true);
        }
        else {
            // The client is put in foreground mode when the login state's host index equals 5.
            getPttController().setForeground(((LoginPageState) state).getHostIndex() == 5);
            // This activity is the restorer's callback, and the progress overlay can be cancelled
            // while the replay runs.
            StateRestorer.startRestoration(this, store, getPttController(), this, silent, 0);

            showProgressWithCancel("回復瀏覽狀態...", true);
        }
    }

    /**
     * Counterpart of onGoBackGestureDisabled; the queue receives resumeGestures.
     */
    protected void onGoBackGestureEnabled() {
        gestureQueue.countDown(() -> resumeGestures());
    }

    public void setBottomBarMode(boolean bottomBarMode) {
        this.bottomBarMode = bottomBarMode;
    }

    /**
     * Subclass hook that appends the page's nodes; an empty list leaves the popup without the
     * other-options entry.
     */
    protected void addContextMenuItems(ArrayList<MenuNode> menuItems) {

    }

    public void ShowKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
    }

    public void setAutoLoginEnabled(boolean autoLoginEnabled) {
        this.autoLoginEnabled = autoLoginEnabled;
    }

    /**
     * Propagates the external-launch mark, so the whole chain finishes back to the caller instead
     * of opening MainActivity.
     */
    void markExternalLaunch(Intent intent) {
        if (fromExternal) {
            intent.putExtra("fromExternal", true);
        }
    }

    public void setGestureEnabled(boolean gestureEnabled) {
        this.gestureEnabled = gestureEnabled;
    }

    /**
     * Needs contentHost, so it must run after setContentView. It swaps the popup in place; when
     * the subclass now declines a menu, menuPopup becomes null and nothing is added.
     */
    protected void rebuildMenuPopup() {
        if (menuPopup != null) {
            contentHost.removeView(menuPopup);
        }

        menuPopup = createMenuPopup();

        if (menuPopup != null) {
            contentHost.addView(menuPopup);
        }
    }

    public void setTouchBlocked(boolean touchBlocked) {
        this.touchBlocked = touchBlocked;
    }

    /**
     * Copies the session's page states into a new history and replays them silently; fewer than
     * two states does nothing.
     */
    public void restoreFromStates() {
        PageStateHistory history = new PageStateHistory();
        history.setStatesFromList(getSessionState().getPageStates());

        restorePageStates(history, true);
    }

    /**
     * Ids of zero or below are ignored, leaving the title unchanged.
     */
    protected void setActionBarTitle(int id) {
        if (id > 0) setTitle(id);
    }

    /**
     * True when the id has not been marked as shot, or when skipAdCheck is set.
     */
    public boolean canShowShowcase(long id) {
        return !OneShotStore.getInstance().hasShotAt(id) || skipAdCheck;
    }

    public void setSaveStatesEnabled(boolean enabled) {
        saveStatesEnabled = enabled;
    }

    /**
     * The cancel listener shows a fallback warning; the dialog's result comes back with
     * REQUEST_PLAY_SERVICES.
     */
    void showPlayServicesDialog(int status) {
        GoogleApiAvailability.getInstance().getErrorDialog(this, status, REQUEST_PLAY_SERVICES, (dialog) -> showGooglePlayMissingDialog(dialog)).show();
    }

    public Progress showProgress(String message) {
        return ActivityProgressKt.showTopProgress(this, message, false);
    }

    /**
     * Shows with a circle target and the text below the anchor, and with no listener.
     */
    public SpotlightView showTutorial(long shotId, String title, String text, View anchorView, int delay) {
        return showTutorialAt(shotId, title, text, anchorView, delay, Gravity.BOTTOM, TargetConfig.Shape.CIRCLE, null);
    }

    public Progress showProgressWithCancel(String message, boolean allowCancel) {
        return ActivityProgressKt.showTopProgress(this, message, allowCancel);
    }

    /**
     * Returns null for an id already shown. Otherwise it builds a click-dismissed spotlight with a
     * 300 ms fade-in and returns it, even when the showing is delayed.
     */
    public SpotlightView showTutorialAt(final long shotId, String title, String text, final View anchorView, int delay, int gravity, TargetConfig.Shape targetType, final ForwardConfirmListener listener) {
        if (!canShowShowcase(shotId)) {
            return null;
        }

        ContentConfig mainConfig = new ContentConfig()
                .setTitle(title)
                .setText(text)
                .setAccentColor(ThemeManager.getInstance().accentColor)
                .setGravity(gravity);

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setFillAfter(true);

        mainConfig.setAnimation(anim);

        final SpotlightView showcase = SpotlightView.with(this);
        final TargetConfig targetConfig = new TargetConfig();
        // In the dark theme the overlay takes the foreground color with its alpha byte ANDed with
        // 0xA0, keeping the RGB bits; otherwise it uses a fixed translucent color.
        targetConfig.setOverlayColor(ThemeManager.getInstance().darkTheme ? (ThemeManager.getInstance().foregroundAttr & 0xA0FFFFFF) : 0xC0000000);
        targetConfig.setShape(targetType).setAnimation(anim);

        showcase.setDismissType(SpotlightView.DismissType.CLICK).setContentConfig(mainConfig).setTargetConfig(targetConfig);

        // With a positive delay the showing is posted to the handler, so the returned view is not
        // yet on screen.
        if (delay > 0) {
            handler.postDelayed(() -> onShowcaseDelayed(shotId, showcase, anchorView, listener), delay);
        } else {
            showTutorialView(shotId, showcase, anchorView, listener);
        }

        return showcase;
    }

    public Progress showSimpleProgress(String message) {
        return ActivityProgressKt.showLoadingOverlay(this, message);
    }

    /**
     * Returns null for an id already shown or when the showing is delayed; delayed calls
     * reschedule themselves with zero delay.
     */
    public ShowcaseView showShowcase(final long id, String title, String text, Target pointer, int delay, final OnShowcaseEventListener listener) {
        if (!canShowShowcase(id)) {
            return null;
        }

        if (delay > 0) {
            handler.postDelayed(() -> showShowcaseDelayed(id, title, text, pointer, listener), delay);
            return null;
        }

        final boolean darkTheme = ThemeManager.getInstance().darkTheme;
        // On hide, the listener clears showcaseView, marks the id as shot whatever closed it, and
        // then forwards the hide to the caller's listener.
        ShowcaseView showcase = new ShowcaseView.Builder(this, true).setTarget(pointer).setContentTitle(title).setContentText(text).hideOnTouchOutside().setStyle(darkTheme ? 2132017771 : 2132017770).setShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                MoPttActivity.this.showcaseView = null;
                OneShotStore.getInstance().markShot(String.valueOf(id));

                if (listener != null) {
                    listener.onShowcaseViewHide(showcaseView);
                }
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {

            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

            }
        }).build();

        // Padding is applied from the window insets so the text stays clear of the system bars.
        ViewExtensionsKt.applyInsetsPadding(showcase, true, true, true, true, false);
        this.showcaseView = showcase;
        return showcase;
    }

    /**
     * Sets only skipRestore, so the next onResume does not replay saved page states.
     */
    public void markInitialized() {
        skipRestore = true;
    }

    /**
     * Dismisses any current tutorial without marking it, then installs the new one and its
     * callback. Any exception while showing is logged and swallowed.
     */
    void showTutorialView(final long shotId, SpotlightView showcase, View anchorView, final ForwardConfirmListener listener) {
        try {
            dismissShowcase(false);
            tutorialView = showcase;
            tutorialCallback = new PairCallback() {

                @Override
                public void accept(Object sender, Object review) {
                    // The id is marked as shot only when dismissShowcase was called with clicked
                    // true, so a tutorial closed by a layout change shows again later. The
                    // listener is forwarded to in both cases.
                    if ((Boolean) review) {
                        OneShotStore.getInstance().markShot(String.valueOf(shotId));
                    }

                    if (listener != null) {
                        listener.onForward(null);
                    }
                }

            };
            // The anchor is asked for a new layout before the spotlight measures it.
            anchorView.requestLayout();
            showcase.show(anchorView);
        }
        catch (Exception ex) {
            AppLog.error(logTag, ex.getMessage(), ex);
        }
    }

    protected void unregisterPageListener() {
        getPttController().setOnDisconnected(null);
    }

    /**
     * Waits until the content view has a size, retrying every 100 ms. It then shows a showcase
     * whose target point lies outside the content area, with a large icon over it, optionally
     * tinted by a theme attribute.
     */
    public ShowcaseView showShowcaseOnLayout(final long showcaseId, final String title, final String text, final int drawableIconId, final boolean themeColor, final OnShowcaseEventListener listener) {
        final View paddingView = findViewById(android.R.id.content);
        int w = paddingView.getWidth(); int h = paddingView.getHeight();
        if (w == 0 || h == 0) {
            handler.postDelayed(() -> showShowcaseWithDelay(showcaseId, title, text, drawableIconId, themeColor, listener), 100);
            return null;
        }

        // The point at twice the width and three times the height is beyond the measured content,
        // so no on-screen view is highlighted.
        ShowcaseView showcaseView = showShowcase(showcaseId, title, text, new PointTarget(new Point(w * 2, h * 3)), 0, listener);
        if (showcaseView == null) {
            return null;
        }

        Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, drawableIconId);
        if (themeColor) {
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(2130968873, value, true);

            // mutate keeps the tint off other users of the same drawable.
            icon = icon.mutate();
            icon.setColorFilter(value.data, PorterDuff.Mode.MULTIPLY);
        }

        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(icon);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // For a 1080 by 1920 portrait screen, min 1080 times 2 divided by 4 gives 540; for a 1920
        // by 1080 landscape screen, 1080 times 2 divided by 5 gives 432.
        int size = Math.min(w, h) * 2 / (h > w ? 4 : 5);

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(size, size);
        lparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Three fifths of the free height in portrait and three quarters in landscape; for example
        // (1920 - 540) / 5 * 3 = 828, and (1080 - 432) / 4 * 3 = 486.
        lparams.setMargins(0, ((h - size) / (h > w ? 5 : 4)) * 3, 0, 0);

        imageView.setLayoutParams(lparams);
        showcaseView.addView(imageView);

        return showcaseView;
    }

    /**
     * Replaces the platform options menu with the app bar menu when there is one; otherwise it
     * does nothing.
     */
    @Override
    public void closeOptionsMenu() {
        if (hasMenuBar) {
            menuPopup.setMenuOpen(false);
        }
    }

    protected void refreshMenu() {
        updateContentLayout(false);
    }

    /**
     * Launches through an ActivityResultLauncher under the same guard as startActivity.
     */
    public void launchGuarded(final ActivityResultLauncher launcher, final Intent intent, final int requestCode) {
        runGuarded(() -> startActivityForResultInternal(intent, requestCode, launcher));
    }

    /**
     * Order of claims: a full touch block, an open showcase, a tap that dismisses a tutorial or
     * closes the menu, the back-swipe detector, and finally the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchBlocked) {
            return true;
        }

        // The showcase overlays the views, so it gets the touches directly with no gesture
        // handling.
        if (showcaseView != null) {
            return super.dispatchTouchEvent(event);
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean handled = false;
        if (action == MotionEvent.ACTION_DOWN) {
            // A down event that closes a tutorial is consumed, and that tutorial is marked as
            // shown.
            if (dismissShowcase(true)) {
                return true;
            }

            // Close the open menu on a touch outside of it
            if (hasMenuBar && menuPopup.isMenuOpen()) {
                Rect rect = new Rect();
                menuPopup.getGlobalVisibleRect(rect);
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    menuPopup.setMenuOpen(false);
                    return true;
                }
            }
        }

        GestureDetector detector = this.gestureDetector;
        if (detector != null) {
            boolean suspended = gesturesSuspended;
            if (!suspended && !gesturesBlocked) {
                // While neither suspended nor blocked, the detector sees each event before the
                // views.
                if (detector.onTouchEvent(event)) {
                    // Cancel the touch for the views below once the gesture is taken
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancelEvent);
                    return true;
                }

                // On lift, the swipe listener can claim the touch even when the detector did not.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    handled = edgeSwipeDetector.onTouchUp(event);
                }
            } else if (suspended) {
                MotionEvent cancelEvent = MotionEvent.obtain(event);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                this.gestureDetector.onTouchEvent(cancelEvent);
                gesturesSuspended = false;
            }
        }

        if (handled) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Updates the node's stored title; an id not found at the top level is ignored.
     */
    protected void setMenuItemTitle(int id, CharSequence title) {
        MenuNode node = findMenuItem(id);
        if (node != null) {
            node.title = title;
        }
    }

    /**
     * Reads the lock setting each time it is called; unlocked means the system picks the
     * orientation.
     */
    public void applyOrientationLock() {
        if (App.getInstance().getSettings().isLockOrientation()) {
            // Lock portrait mode
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Only logs when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        AppLog.info(logTag, "finalize");
        super.finalize();
    }

    @Override
    public void finish() {
        AppLog.verbose(logTag, "finish");
        super.finish();
    }

    /**
     * Returns true only when Play services report success. Otherwise, when asked to alert, it
     * warns at most once in any three-day window, with the resolution dialog when the error is
     * user-resolvable and a plain message otherwise.
     */
    protected boolean checkPlayServices(boolean alertForUpdates) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == 0) {
            return true;
        }
        else {
            if (alertForUpdates) {
                // For example, a last check on the 1st gives a threshold on the 4th, so a check on
                // the 5th alerts and moves the stored date to now.
                final Calendar cal = Calendar.getInstance();
                cal.setTime(App.getInstance().getSettings().getLastPlayServicesCheckDate());
                cal.add(Calendar.DAY_OF_YEAR, 3);

                final Date now = new Date();

                if (now.after(cal.getTime())) {
                    if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                        showPlayServicesDialog(status);
                    } else {
                        DialogHelper.showMessage(this, "你的裝置未安裝Google Play Services，有可能會造成App部分功能運作不正常。若有發生任何問題請洽客服信箱尋求協助。", "哎唷！", 1);
                    }

                    App.getInstance().getSettings().setLastPlayServicesCheckDate(new Date());
                }
            }

            return false;
        }
    }

    /**
     * Drops this task's session entry, so the next getOrCreate for the task builds a new one.
     */
    public void finishTask() {
        PttClientManager.remove(getTaskId());
    }

    /**
     * Restorer callback for a failed replay: clears the flag, removes the overlay and goes to the
     * main page without auto-login.
     */
    @Override
    public void onFailed() {
        AppLog.verbose(logTag, "Page states restoration error occur");

        restoringPageStates = false;
        dismissProgress();

        returnToMainPage(false, false);
    }

    protected MenuNode findMenuItem(int id)  {
        if (menuItems == null) {
            return null;
        }

        for (MenuNode node : menuItems) {
            if (id == node.id) {
                return node;
            }
        }

        return null;
    }

    public EmailVerifyPage getPttClient() {
        return getSessionState();
    }

    /**
     * Session state for this task; getPttClient returns the same object.
     */
    public EmailVerifyPage getSessionState() {
        return getSessionRegistry().getClient();
    }

    public ForegroundClientAgent getPttController() {
        return getSessionRegistry().getState();
    }

    /**
     * Sessions are keyed by task id, so activities in one task share the client and its page
     * states.
     */
    public PttClientManager getSessionRegistry() {
        return PttClientManager.getOrCreate(getTaskId());
    }

    protected View getContentView() {
        return contentView;
    }

    /**
     * Any result ends the launch guard. A cancelled Play services dialog closes the activity with
     * a toast, and every other request goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        launching = false;

        if (requestCode == REQUEST_PLAY_SERVICES) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "您必須安裝Google Play Services才能繼續使用Mo PTT", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, i);
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.verbose(logTag, "onBackPressed");
        super.onBackPressed();
    }

    /**
     * Handled only when the orientation flips: the cached ad height is reset so the banner
     * measures again, and the layout is rebuilt through onLayoutChanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != orientation) {
            AdContainer.resetPreviousAdHeight();
            if (adBanner != null) {
                adBanner.requestLayout();
            }

            orientation = newConfig.orientation;
            orientationChanged = true;

            onLayoutChanged();
        }
    }

    /**
     * Items carrying the flag go to onItemClick2 with the flag removed; all others go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if ((item.getItemId() & MENU_ITEM_ID_FLAG) == MENU_ITEM_ID_FLAG) {
            onItemClick2(null, item.getItemId() & ~MENU_ITEM_ID_FLAG);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The session is bound and the orientation lock applied before the superclass creates the
     * window; the request code and orientation are read afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.getInstance().info(logTag, "onCreate (task:" + Integer.toHexString(getTaskId()) + ")");

        PttClientManager.bindDefault(this);

        fromExternal = getIntent().getBooleanExtra("fromExternal", false);
        applyOrientationLock();

        super.onCreate(savedInstanceState);
        requestCode = getIntent().getIntExtra("RequestCode", -1);
        orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Fills the menu from menuItems only for the popup view, where it is registered in
     * createMenuPopup.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (getMenuPopup() != null && v == getMenuPopup()) {
            addMenuItems(menu, menuItems);
        }
        else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Frees the ad and detaches the insets listener. The window background is cleared after the
     * superclass finishes.
     */
    @Override
    protected void onDestroy() {
        AppLog.info(logTag, "onDestroy");

        if (adBanner != null) {
            adBanner.destroyAd();
        }

        if (contentHost != null) ViewCompat.setOnApplyWindowInsetsListener(contentHost, null);
        super.onDestroy();

        getWindow().setBackgroundDrawable(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoBackGestureDisable(GoBackGestureDisableEvent disableGestureEvent) {
        onGoBackGestureDisabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoBackGestureEnable(GoBackGestureEnableEvent enableGestureEvent) {
        onGoBackGestureEnabled();
    }

    /**
     * Back on its first press, with no repeats, first closes a tutorial, then the open menu, then
     * asks before stopping a running restoration; LoginDialog skips that last prompt. Otherwise
     * the key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (dismissShowcase(true)) {
                return true;
            }

            if (hasMenuBar && menuPopup.isMenuOpen()) {
                menuPopup.setMenuOpen(false);
                return true;
            }

            if (StateRestorer.running && !(this instanceof LoginDialog)) {
                DialogHelper.showDialog(this, "確定要停止復原工作嗎？", "哎唷！", 3, (dialog, button) -> onStopRestoreConfirm(dialog, button), null);

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the app bar menu when one exists.
        if (hasMenuBar && keyCode == KeyEvent.KEYCODE_MENU) {
            menuPopup.setMenuOpen(!menuPopup.isMenuOpen());
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Unregisters from the bus and from disconnect notices, and encodes page states now so
     * onSaveInstanceState can reuse the cached JSON.
     */
    @Override
    protected void onPause() {
        paused = true;

        if (lastActivityClass == getClass()) {
            lastActivityClass = null;
        }

        AppLogger.getInstance().info(logTag, "onPause");

        if (adBanner != null) {
            adBanner.pauseAd();
        }

        super.onPause();
        EventBusWrapper.getInstance().unregister(this);

        encodePageStates();
        unregisterPageListener();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Forwards permission results to the subclass's PhotoPicker when it supplies one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PhotoPicker pp = getPermissionHandler();
        if (pp != null) {
            pp.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Restores flags and request code. When the session is not logged in, it loads saved page
     * states for replay only if they are recent and start with a login state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLog.info(logTag, "onRestoreInstanceState");

        restoringPageStates = false;
        initialized = savedInstanceState.getBoolean("IsInitialized", false);
        requestCode = savedInstanceState.getInt("RequestCode", -1);

        if (!getSessionState().isLoggedIn()) {
            long t = savedInstanceState.getLong("PageStatesTimestamp", 0);

            // For example, states saved at 1000 ms are skipped when a restoration began at 2000
            // ms, or when more than 1,800,000 ms have passed since 1000 ms.
            if (restoreTimestamp >= t || System.currentTimeMillis() - t > 1800000 /* 30mins */) {
                // Skip states older than the last restoration or older than 30 minutes
                AppLog.verbose(logTag, "Skip restoration");
            } else {
                StopWatch timer = StopWatch.start();
                savedPageStates = PageStateHistory.fromJson(savedInstanceState.getString("PageStates"));
                AppLog.verbose(logTag, "Deserialize page states in " + timer.elapsedMillis() + "ms");

                if (savedPageStates != null) {
                    // Only a history starting with a login state can be replayed; anything else is
                    // discarded.
                    if (savedPageStates.getQueue().peek() instanceof LoginPageState) {
                        AppLog.verbose(logTag, "Preserved states are ready for restoration");
                        restoringPageStates = true;
                    } else {
                        AppLog.verbose(logTag, "Preserved states are not valid, discard it");
                        savedPageStates = null;
                    }
                } else {
                    AppLog.verbose(logTag, "Not states have been preserved");
                }
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resets the launch guard, rebinds the session and registers for events. A logged-out page
     * either goes to the main page or prepares the session's states for replay, then runs
     * first-init when needed, replays unless skipped, and listens for disconnects.
     */
    @Override
    protected void onResume() {
        paused = false;

        GoogleNativeAd.setActivity(this);
        lastActivityClass = getClass();

        AppLogger.getInstance().info(logTag, "onResume");
        PttClientManager.bindDefault(this);

        launching = false;
        super.onResume();

        EventBusWrapper.getInstance().register(this);

        FirebaseCrashlytics.getInstance().setCustomKey("current_activity", getClass().getSimpleName());

        if (adBanner != null) {
            adBanner.resumeAd();
        }

        // States already loaded from the bundle take priority over the session's copy; pages with
        // auto-login off skip this check entirely.
        if (!restoringPageStates && autoLoginEnabled && !getSessionState().isLoggedIn()) {
            AppLog.verbose(logTag, "Not login");

            if (!canRestoreStates()) {
                returnToMainPage(true, true);
                // Returns before first-init and listener registration, because the page is being
                // left.
                return;
            } else {
                AppLog.verbose(logTag, "Prepare page states for restoration...");
                restoringPageStates = true;

                savedPageStates = new PageStateHistory();
                savedPageStates.setStatesFromList(getSessionState().getPageStates());
            }
        }

        if (!initialized) {
            onFirstInit();
        }

        if (restoringPageStates && !skipRestore) {
            restorePageStates(savedPageStates, true);
        }

        // Cleared after one use, so markInitialized affects only one resume.
        skipRestore = false;
        registerPageListener();

        if (menuPopup != null) {
            menuPopup.animateIn();
        }
    }

    /**
     * Page states are saved with a timestamp so a later restore can reject stale or
     * already-replayed states.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("IsInitialized", initialized);
        outState.putInt("RequestCode", requestCode);

        if (saveStatesEnabled) {
            String json = encodePageStates();
            if (json != null) {
                outState.putLong("PageStatesTimestamp", System.currentTimeMillis());
                outState.putString("PageStates", json);
            }
        }

        super.onSaveInstanceState(outState);
        onSaveExtras(outState, getClass().getSimpleName(), "onSaveInstanceState");
    }

    /**
     * The first start runs onLayoutChanged to set the rotation, size the menu and post the initial
     * orientation.
     */
    @Override
    protected void onStart() {
        super.onStart();

        stopped = false;

        if (firstStart) {
            firstStart = false;
            onLayoutChanged();
        }
    }

    @Override
    protected void onStop() {
        AppLogger.getInstance().info(logTag, "onStop");
        super.onStop();

        stopped = true;
    }

    /**
     * Opens the app bar menu instead of the platform options menu when there is one.
     */
    @Override
    public void openOptionsMenu() {
        if (hasMenuBar) {
            menuPopup.setMenuOpen(true);
        }
    }

    protected FirebaseAnalytics getAnalytics() {
        return App.getInstance().getAnalytics();
    }

    /**
     * Subclass hook that returns the picker to receive permission results; null by default.
     */
    protected PhotoPicker getPermissionHandler() {
        return null;
    }

    @Override
    public void onItemClick2(View v, int id) {

    }

    /**
     * Strips a trailing "Activity" from the simple class name: "MainActivity" gives "Main". A name
     * without that suffix gives null, and onFirstInit then reports no screen.
     */
    protected String getScreenName() {
        final String name = getClass().getSimpleName();
        Pattern pattern = Pattern.compile("^(.*)Activity$");
        Matcher m = pattern.matcher(name);
        if (m.find()) {
            return m.group(1);
        }

        return null;
    }

    /**
     * Closes the tutorial first, or else the showcase; only one is closed per call. It returns
     * true when something was closed, and exceptions are logged and reported as false.
     */
    protected boolean dismissShowcase(boolean clicked) {
        try {
            if (tutorialView != null) {
                if (tutorialCallback != null) {
                    // The clicked flag decides whether the tutorial's id is marked as shown.
                    tutorialCallback.accept(this, clicked);
                    tutorialCallback = null;
                }

                tutorialView.dismiss();
                tutorialView = null;
                return true;
            } else if (showcaseView != null) {
                showcaseView.hide();
                return true;
            }
        } catch (Exception ex) {
            AppLog.error(logTag, ex.getMessage(), ex);
        }

        return false;
    }

    /**
     * The layout is inflated without a parent, so updateContentLayout assigns its params. Content
     * is created before the menu because setupMenuPopup receives it, and the menu before the
     * layout because updateContentLayout places it.
     */
    @Override
    public void setContentView(int layoutResId) {
        contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null);
        menuPopup = createMenuPopup();

        if (previousHost != null) {
            previousHost.removeAllViews();
        }

        updateContentLayout(true);

        // The detector exists only when gestures were enabled before this call and the setting
        // does not choose no gesture.
        if (gestureEnabled && App.getInstance().getSettings().getGoBackGesture() != GoBackGesture.None) {
            edgeSwipeDetector = new BackSwipeGestureListener(this, contentHost, App.getInstance().getSettings().getGoBackGesture());
            gestureDetector = new GestureDetector(this, edgeSwipeDetector);
        }
    }

    /**
     * Routed through the launch guard so rapid repeated taps do not stack activities.
     */
    @Override
    public void startActivity(final Intent intent) {
        runGuarded(() -> startActivityInternal(intent));
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        runGuarded(() -> launchForResult(intent, requestCode));
    }

    /**
     * Restorer callback for a cancelled replay; it clears the flag and leaves without auto-login,
     * as a failure does.
     */
    @Override
    public void onCancelled() {
        AppLog.verbose(logTag, "Page states restoration cancelled");

        restoringPageStates = false;
        dismissProgress();
        returnToMainPage(false, false);
    }

    protected boolean isInitialized() {
        return initialized;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * A replay is possible only with no restorer running, a non-zero login state, stored account
     * and password, and at least two page states headed by a login state.
     */
    boolean canRestoreStates() {
        return !StateRestorer.running &&
                getSessionState().getLoginState() != 0 &&
                getSessionState().account != null &&
                getSessionState().password != null && getSessionState().getPageStates().size() > 1 && getSessionState().getPageStates().iterator().next() instanceof LoginPageState;
    }

    /**
     * Restorer callback for a finished replay; the page stays where the replay left it.
     */
    @Override
    public void onCompleted() {
        AppLog.verbose(logTag, "Page states restoration completed");

        restoringPageStates = false;
        dismissProgress();
    }

    public AppBar getMenuPopup() {
        return menuPopup;
    }

    /**
     * Snapshot of the session's page states in order, used for JSON encoding.
     */
    protected PageState[] getPageStateArray() {
        return (PageState[]) getSessionState().getPageStates().toArray(new PageState[0]);
    }

    /**
     * Marker host for the always-shown menu, overlaying the menu on full-size content.
     */
    class SideFrameLayout extends FrameLayout {
        public SideFrameLayout(Context context) {
            super(context);
        }
    }

    /**
     * Marker host for the sliding menu, positioning the content and menu with margins.
     */
    class RelativeFrameLayout extends RelativeLayout {
        public RelativeFrameLayout(Context context) {
            super(context);
        }
    }

    /**
     * Marker host for pages without a menu bar.
     */
    class PlainFrameLayout extends FrameLayout {
        public PlainFrameLayout(Context context) {
            super(context);
        }
    }
}
