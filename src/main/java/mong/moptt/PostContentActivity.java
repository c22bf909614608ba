/*
 * Shows one post or mail, loads its text through background ContextWorker tasks on the current
 * client, and offers the menu actions for commenting, replying, editing, sharing, forwarding,
 * bookmarking and reporting. loadPageContent is the central loader. Pager buttons, refresh,
 * scroll-to-end and reply results first set pendingMode and the CurrentPage of the
 * PostContentPageState, then call it. Its onResult consumes pendingMode to choose how the view is
 * cleared and animated. The loading flag and currentTask are shared by the workers;
 * loadPageContent, fetchWebLink and forwardPost refuse to start while loading is set. fullPageMode
 * decides whether getContentView2 returns contentBox or the lazily inflated fullBox, and
 * getCurrentClient picks the mix-mode client for board post types and the session state otherwise.
 */
package mong.moptt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ansi.ArgHolder;
import app.ansi.CommonUtils;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.ForwardConfirmListener;
import app.ansi.AppLog;
import app.ansi.Result;
import app.ansi.TextCache;
import app.ansi.ValueHolder;
import app.ansi.WatchTimeoutException;
import app.ptt.ReadPostStore;
import app.imgur.ImgurUploader;
import app.imgur.PhotoLoader;
import app.imgur.PhotoPicker;
import spotlight.TargetConfig;
import support.ObjectUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mong.moptt.chat.TalkActivity;
import mong.moptt.ad.AdContentUrls;
import mong.moptt.ad.PostScreen;
import mong.moptt.extensions.ActivityProgressKt;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PttPostClient;
import mong.moptt.ptt.CommentVoteType;
import mong.moptt.ptt.MarrowItem;
import mong.moptt.ptt.MixModeClient;
import mong.moptt.ptt.PageState;
import mong.moptt.ptt.PageType;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostContentPageState;
import mong.moptt.ptt.PostTypes;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttClient2;
import mong.moptt.ptt.StateRestorer;
import mong.moptt.ptt.Post;
import mong.moptt.service.AppConfig;
import mong.moptt.service.SessionManager;
import mong.moptt.service.CacheType;
import mong.moptt.service.PostReadTracker;
import mong.moptt.view.AgeGate;
import mong.moptt.view.AppBar;
import mong.moptt.view.FontSizeDialog;
import mong.moptt.view.ForwardToDialog;
import mong.moptt.view.PageNavigationView;
import mong.moptt.view.PhotoDialogFragment;
import mong.moptt.view.PostContentBoxFull;
import mong.moptt.view.PostContentBoxNew;
import mong.moptt.view.PostContentContainer;
import mong.moptt.view.PostDialog;

/**
 * Implements PhotoPicker.Callback to receive picked images for upload into the reply box, and
 * PostContentContainer.Callback so that both content views report links, user images, pagers and
 * content changes back to this activity.
 */
public class PostContentActivity extends MoPttActivity implements PhotoPicker.Callback, PostContentContainer.Callback {
    /**
     * Static, so one cache is shared by every instance of this screen; each load resizes it on the
     * worker thread before fetching.
     */
    static TextCache sharedPageCache = new TextCache();
    /**
     * allowEdit comes from the "allowEdit" extra and gates the edit menu item; readOnly withholds
     * the comment, reply, forward and web-link actions in setupMenuPopup.
     */
    boolean allowEdit = false, readOnly = false;
    /**
     * Read from the "type" extra and passed to ContentKeys to decide between board and web post
     * handling, the client used, the screen name and the crash-report key.
     */
    int contentType;
    /**
     * closing is set once by exitPage so that stepBackFromPost runs at most once; scrollToEnd asks
     * the loader to keep fetching until the post is complete and then move to the bottom.
     */
    boolean loading = false, closing = false, scrollToEnd = false;
    /**
     * Guards applyPostInfo so that the warning dialogs, author and date are applied only after the
     * first successful load.
     */
    boolean interactiveShown;
    /**
     * postUrl is the post's own web address; boardUrl is the share form built from it by
     * toMobileUrl.
     */
    String boardUrl = null, postUrl = null;
    /**
     * Once true, fetchWebLink runs its callback at once with the cached URLs and sends no request.
     */
    boolean webLinkReady = false;
    /**
     * Keeps the read report to at most one per activity instance.
     */
    boolean trekSent = false;
    /**
     * Holds the worker started by loadPageContent, fetchWebLink, forwardPost or pushPost; exitPage
     * and resetToNormalMode cancel it, and each onResult clears it.
     */
    ContextWorker currentTask = null;
    PostContentBoxNew contentBox;
    PostContentBoxFull fullBox;
    /**
     * Results of activities launched through this launcher go to onEditResult; openPostEdit uses
     * it for every edit type except 9.
     */
    ActivityResultLauncher<Intent> replyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onEditResult(result));
    /**
     * Results of activities launched through this launcher go to onDeleteResult; openPostEdit uses
     * it only for edit type 9.
     */
    ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onDeleteResult(result));

    /**
     * Parsed from the "post" extra; after each load its URL, and when known its Date, are copied
     * from the session's post.
     */
    Post post;
    /**
     * postDeleted is set when a load returns no content while the session shows a post list or the
     * type is a board post; after that, loadPageContent returns at once.
     */
    boolean mailMode = false, postDeleted = false;
    /**
     * Filled by fetchPostAidThen just before its callback runs.
     */
    String postAid;
    PostDialog replyBox;
    /**
     * Caret position in the reply box, saved when an upload reports progress; onImageUploaded
     * inserts the uploaded link there.
     */
    int insertOffset;
    /**
     * Set to null in onDestroy, after which onActivityResult stops forwarding results and
     * getPermissionHandler returns null.
     */
    PhotoPicker attachHandler = new PhotoPicker(this, this);

    ImgurUploader imageUploader;
    /**
     * Created on the first two-finger touch outside full page mode and reused afterwards.
     */
    ScaleGestureDetector scaleDetector;
    boolean fullPageMode;

    /**
     * Cached by getMixClient, so the transport of the session state is read only on first use.
     */
    MixModeClient mixClient;
    String boardName;
    /**
     * Set once isBookmarked gives a definite answer; updateBookmarkState then stops asking.
     */
    boolean bookmarkChecked = false;

    /**
     * The navigation that started the current load. The fetch loop, shouldAutoLoad and onResult
     * read it, and onResult resets it to None once content arrives.
     */
    PageMode pendingMode = PageMode.None;
    enum PageMode {
        None, Next, Prev, End, Home, Refresh
    }

    /**
     * Set right after the layout is inflated and bound in onCreate.
     */
    boolean contentReady = false;

    /**
     * Bookmarks, sharing and web links are offered only for post content types, and not for
     * MarrowItem posts.
     */
    private boolean canBookmark() {
        return ContentKeys.isPostContentType(contentType) && !(post instanceof MarrowItem);
    }

    /**
     * The board name is compared case-insensitively, so "TEST" also shows the debug info for the
     * post ID.
     */
    private void setupTestBoard() {
        if(boardName != null && boardName.toLowerCase().equals("test")) {
            contentBox.showDebugInfo(post.ID);
        }
    }

    private String receiverId = null;
    /**
     * Takes the first whitespace-separated token of an author string as the mail receiver, but
     * only when it starts with a non-digit. For example, "user1 (nick)" gives "user1" and "123abc"
     * gives null. A null or empty id also gives null, as does a leading space, because the first
     * piece is then empty.
     */
    public void parseReceiver(String id) {
        if (id != null) {
            String[] pieces = id.split("\\s");
            if (pieces.length > 0 && pieces[0].length() > 0 && !Character.isDigit(pieces[0].charAt(0))) {
                receiverId = pieces[0];
            } else {
                receiverId = null;
            }
        }else {
            receiverId = null;
        }
    }

    /**
     * Starts a gallery pick through the PhotoPicker; the chosen image comes back through
     * onActivityResult and then onImageSelected.
     */
    public void OnAttachImageClicked(View view) {
        getPermissionHandler().pickFromGallery();
    }

    /**
     * Starts a camera capture through the PhotoPicker; the captured image arrives the same way as
     * a gallery pick.
     */
    public void OnCaptureImageClicked(View view) {
        getPermissionHandler().startCameraCapture();
    }

    /**
     * Builds the dialog once and reuses it, so typed text and the vote type survive hiding and
     * showing it. Its cancel listener starts a gallery pick, its confirm listener a camera
     * capture, and its submit listener leads to onSubmitClicked.
     */
    public PostDialog getReplyBox() {
        if (replyBox == null) {
            replyBox = new PostDialog(this);
            replyBox.setMode(getCurrentClient().getPageCount());
            replyBox.setCancelListener(this::OnAttachImageClicked);
            replyBox.setConfirmListener(this::OnCaptureImageClicked);
            replyBox.submitListener = o -> onSubmitClicked(o);
        }
        return replyBox;
    }

    /**
     * Blocked links are checked before the confirmation dialog. If one is found, dismissing the
     * message reopens the reply box through showAttachDialog so that the text can be edited;
     * otherwise confirming leads to onPushConfirmed.
     */
    private void onSubmitClicked(Object sender) {
        if (PttClient.containsBlockedUrl(replyBox.getContent())) {
            DialogHelper.showMessageWithListener(this, "推文內容包含已被站方禁止的ppt.cc網址，請移除後重新送出",
                    "唉呀！",
                    1, (dialog, which) -> showAttachDialog(dialog, which));
            return;
        }
        DialogHelper.showDialog(this, "確定要發表此推文嗎？", "啊哈！", 3, (dialog, which) -> onPushConfirmed(dialog, which), null);
    }

    private void showAttachDialog(DialogInterface dialog, int which) {
        getReplyBox().show();
    }

    /**
     * Reads the vote type and text from the box after dismissing it, then hands them to pushPost.
     */
    private void onPushConfirmed(DialogInterface dialog, int which) {
        replyBox.dismiss();
        pushPost(replyBox.getCommentType(), replyBox.getContent());
    }

    /**
     * Dispatches menu ids. They match the ids added in setupMenuPopup, addContextMenuItems and
     * onContentAdded. Id 18 has no case because it only groups the two report entries, 23 and 24.
     */
    @Override
    public void onItemClick2(View v, int which) {
        switch (which) {
            case 0:
                // In mix mode the post is first loaded on the mix client with no listener, then
                // the reply box is shown without waiting for that load.
                if (getCurrentClient() instanceof MixModeClient) {
                    getMixClient().loadPost(post, PostContentActivity.this, null);
                }
                getReplyBox().show();
                break;
            case 1:
                // Replies to mail and to posts open the editor with different edit types, chosen
                // by mailMode.
                navigateToEdit(post.ID, post.getDisplayTitle(), mailMode ? 18 : 17);
                break;
            case 2:
                refreshPage();
                break;
            case 3:
                scrollToBottom();
                break;
            case 4:
                navigateToEdit(post.ID, post.getDisplayTitle(), 50);
                break;
            case 5:
                showTextSizeDialog();
                break;
            case 6:
                // The label is chosen from the flag before it flips, so it names what the next tap
                // will do; applyOrientationLock then uses the new value.
                getMenuPopup().getMenuItem(which).setText(orientationChangeTemp ? "暫時啟用螢幕轉向" : "停用螢幕轉向");
                this.orientationChangeTemp = !orientationChangeTemp;
                applyOrientationLock();
                break;
            case 7:
                // Once every image is loaded, item 7 is removed; onContentAdded can add it back
                // when new content arrives.
                contentBox.loadAllImages();
                getMenuPopup().removeMenuItem(7);
                break;
            case 8:
                showPopupMenu();
                break;
            case 9:
                fetchWebLink(PostContentActivity.this::openBoardUrl);
                break;
            case 10:
                fetchWebLink(PostContentActivity.this::sharePostUrl);
                break;
            case 11:
                navigateToEdit(post.ID, post.Title, 9);
                break;
            case 12:
                // The reload that follows passes plainTextMode as forceRefresh, so the post is
                // fetched again in the new mode.
                plainTextMode = !plainTextMode;
                setMenuItemTitle(which, plainTextMode ? "關燈" : "開燈");
                if(plainTextMode) {
                    Toast.makeText(this, "開燈後將以單色純文字模式顯示文章內容", Toast.LENGTH_LONG).show();
                }
                refreshPage();
                break;
            case 13:
                fetchPostAidThen(PostContentActivity.this::copyPostAid);
                break;
            case 14:
                // The stored preference is flipped and applied to the open view at once, and the
                // label is updated to name the opposite action.
                boolean depsMenu = App.getInstance().getPreferences().isEnableCopyPostContent();
                App.getInstance().getPreferences().setEnableCopyPostContent(!depsMenu);
                setMenuItemTitle(which, (!depsMenu ? "停用" : "啟用") + "選取文字功能");
                contentBox.setEnableCopyPostContent(!depsMenu);
                break;
            case 15:
                // Reuses the same local for the comment context menu preference; turning it on
                // also enables the matching toggle setting.
                depsMenu = App.getInstance().getPreferences().isEnableCommentContextMenu();
                App.getInstance().getPreferences().setEnableCommentContextMenu(!depsMenu);
                if(!depsMenu) {
                    ToggleSettings.getInstance().enable("comment_context_menu");
                }
                setMenuItemTitle(which, (!depsMenu ? "停用" : "啟用") + "推文長按功能選單");
                break;
            case 16:
                // After the views switch, resetToNormalMode reloads from the first page so that
                // the visible view is filled.
                exitFullPageMode();
                resetToNormalMode();
                break;
            case 17:
                // Entering from the menu animates around the centre of the current view, then
                // reloads from the first page.
                enterFullPageMode(true, getContentView2().getWidth() / 2, getContentView2().getHeight() / 2);
                resetToNormalMode();
                break;
            case 19:
                fetchWebLink(PostContentActivity.this::copyBoardUrl);
                break;
            case 20:
                fetchWebLink(PostContentActivity.this::openPostUrl);
                break;
            case 21:
                fetchWebLink(PostContentActivity.this::addBookmark);
                break;
            case 22:
                fetchWebLink(PostContentActivity.this::removeBookmark);
                break;
            case 23:
            case 24:
                // Id 23 reports the author and id 24 the content; the boolean passed tells
                // rejectArticle which one was chosen.
                PostActionHelper.rejectArticle(this, getBoardName(), post, which == 23 ? true : false);
                break;
        }
    }

    private void removeBookmark() {
        BookmarkActionsKt.removeBookmark(this);
    }
    private void addBookmark() {
        BookmarkActionsKt.addBookmark(this);
    }

    /**
     * Runs getAid in the background and calls m only when an AID came back; a null result or an
     * error leaves postAid unchanged. It neither checks nor sets loading or currentTask.
     */
    private void fetchPostAidThen(Runnable m) {
        new ContextWorker(getCurrentClient(), this) {

            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                String aid = ((EmailVerifyPage) getSession()).getAid(post.ID, true);
                holder.setValue(aid);
            }

            @Override
            protected void onResult(Result result) {
                if (result.getValue() != null) {
                    postAid = (String) result.getValue();
                    m.run();
                }
            }
        }.execute2();
    }

    /**
     * Callback for PhotoLoader.requestPhoto; a null URL, when no photo could be found, shows
     * nothing.
     */
    private void openUrlIfPresent(Object sender, String url) {
        if (url != null) {
            PhotoDialogFragment.showPhotoDialog(this, url);
        }
    }

    /**
     * Copies the AID with a "#" prefix.
     */
    private void copyPostAid() {
        CommonUtils.copyToClipboard("#" + postAid);
    }

    /**
     * Three cases. A paged view jumps to the end through a worker. An unpaged view scrolls down
     * and loads more, and scrollToEnd keeps the loader going. Without a post page state, the view
     * is cleared and the whole post is reloaded.
     */
    private void scrollToBottom() {
        scrollToEnd = true;
        if (getCurrentClient().getCurrentPageState() instanceof PostContentPageState) {
            if (getContentView2().isPaged()) {
                scrollToEndOfPost();
            } else {
                resetScrollPosition();
                loadPage();
            }
        } else {
            getContentView2().clearContent2();
            loadPageContent(true);
        }
    }


    /**
     * Subclasses can override this to inflate a different layout with the same view ids.
     */
    protected int getLayoutId() {
        return R.layout.content_activity;
    }

    @Override
    protected String getScreenName() {
        return ContentKeys.getKeyName(contentType);
    }

    /**
     * Rebuilds the menu from the current mode. The local busy holds getCurrentClient().isReady(),
     * and most posting and web actions are withheld while it is true. Every id added here is
     * handled in onItemClick2.
     */
    @Override
    protected boolean setupMenuPopup(AppBar menuPopup, View view) {
        boolean busy = getCurrentClient().isReady();
        boolean skipWebLink = (post instanceof MarrowItem);
        boolean mixMode = (getCurrentClient() instanceof MixModeClient);
        boolean enableBookmark = canBookmark();
        if (enableBookmark) {
            menuPopup.addIconButton(10, R.drawable.ic_share_white, "分享");
        }

        if (post.CanPush && !skipWebLink && !readOnly) {
            // The comment button needs either busy to be false or the mix client to be in web
            // mode, and is never shown for mail; it is placed first.
            if ((!busy || mixMode && getMixClient().isWebMode()) && !mailMode) {
                menuPopup.addIconButtonAt(0, R.drawable.ic_comments_white, "推文", 0);
            }
            // Replies are not offered in mix mode. For mail they also need a receiver that does
            // not start with "[", since that receiver is what openPostEdit sends.
            if (!busy && !mixMode && (!mailMode || receiverId != null && !receiverId.startsWith("["))) {
                if (mailMode) {
                    menuPopup.addIconButton(1, R.drawable.ic_reply_white, "回信" + getTypeLabel());
                } else {
                    menuPopup.addMenuItem(1, "回應" + getTypeLabel());
                }
            }

            // Refresh is hidden in full page mode; for mail it appears only while busy is true.
            if ((!mailMode || busy) && !fullPageMode) {
                menuPopup.addIconButton(2, R.drawable.ic_refresh_white, "重新整理");
            }
        }
        if (!fullPageMode) {
            menuPopup.addIconButton(3, R.drawable.ic_scroll_to_bottom, "移至最底");
        }

        // isBookmarked may return null when the answer is not known yet. Any non-null answer sets
        // bookmarkChecked, and anything but TRUE, null included, shows the add item.
        if (SessionManager.getInstance().isSessionOfType(CacheType.Bookmarks) && enableBookmark) {
            if(BookmarkActionsKt.isBookmarked(this) != null)  {
                bookmarkChecked = true;
            }
            if (BookmarkActionsKt.isBookmarked(this) != Boolean.TRUE) {
                menuPopup.addMenuItem(21, "加入收藏");
            } else {
                menuPopup.addMenuItem(22, "移除收藏");
            }
        }

        // The edit item appears only when the post's author equals the signed-in user id, ignoring
        // case, and never for mail.
        if (!mailMode && !busy && allowEdit && getCurrentClient().getUserId() != null && post.Author.toLowerCase().equals(getCurrentClient().getUserId().toLowerCase())) {
            if (!readOnly) {
                menuPopup.addMenuItem(11, PostTypes.getPostTypeLabel(9));
            }
        }
        if (!getCurrentClient().isReady() && !skipWebLink && !readOnly) {
            menuPopup.addMenuItem(8, "轉寄");
        }
        if (!mailMode && canReply && !busy && !skipWebLink && !readOnly) {
            menuPopup.addMenuItem(4, "回應到作者信箱");
        }
        // This looks up the content box inside the view passed in, not the contentBox field, to
        // test for detected images.
        PostContentContainer contentBox = view.findViewById(R.id.content_box);
        if (contentBox.isImageDetected() && !contentBox.isAutoLoadImage() && !fullPageMode) {
            menuPopup.addMenuItem(7, "載入全部圖片");
        }
        if (enableBookmark) {
            menuPopup.addMenuItem(9, "瀏覽網頁版");
            menuPopup.addMenuItem(19, "複製連結");
        }
        // In normal mode the full-page item is added, and a tutorial is attached for when the menu
        // finishes showing; in full page mode an exit button takes the first position instead.
        if (!fullPageMode) {
            menuPopup.addMenuItem(17, "切換到整頁模式");
            menuPopup.showEndListener = o -> onFullPageHint(o);
        } else {
            menuPopup.addIconButtonAt(16, R.drawable.ic_exit_fullpage_white, "一般模式", 0);
        }

        // The orientation item exists only when the lock preference is on; its label depends on
        // whether portrait is currently requested.
        if(App.getInstance().getPreferences().isLockOrientation()) {
            menuPopup.addMenuItem(6, (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? "暫時啟用螢幕轉向" : "停用螢幕轉向"));
        }
        if (!fullPageMode) {
            menuPopup.addMenuItem(5, "調整字體大小");
        }
        if(enableBookmark) {
            menuPopup.addMenuItem(20, "瀏覽PTT原文網頁");
        }
        return true;
    }

    /**
     * Shows the tutorial only while the menu is still open, anchored on the full-page item 17.
     */
    private void onFullPageHint(Object sender) {
        AppBar menuPopup = getMenuPopup();
        if(menuPopup.isMenuOpen()) {
            showTutorialAt(1, "切換到整頁模式", "點選此按鈕進入整頁模式觀看文章，各類圖案表格讓你看得清清楚楚！", menuPopup.getMenuItem(17), 0, Gravity.TOP, TargetConfig.Shape.RECTANGLE, null);
        }
    }

    /**
     * Web post types are marked read first. Board posts that are adult content, or on an 18+
     * board, wait for the age gate: confirming loads the content and declining leaves the screen.
     * The early return prevents a load before the answer, and loadPageContent also refuses while
     * the gate is shown.
     */
    @Override
    protected void onPageReady() {
        if (ContentKeys.isWebPostType(contentType)) {
            ReadPostStore.getInstance().markRead(post, getBoardName());
            if (ContentKeys.isBoardPostType(contentType) && (post.adultContent || AppConfig.getInstance().isBoard18x(post.getBoardName()))) {
                AgeGate.checkAge(this, new AgeGate.AgeGateCallback() {
                    @Override
                    public void onConfirm() {
                        loadPageContent(true);
                    }

                    @Override
                    public void onDecline() {
                        exitPage();
                    }
                });
                return;
            }
        }
        loadPageContent(true);
    }

    /**
     * The full-page view's own state is saved only while it is showing, because fullBox may not
     * exist otherwise.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("enableOrientationChangeTemp", orientationChangeTemp);
        outState.putBoolean("inFullPageMode", fullPageMode);
        if (fullPageMode) {
            outState.putParcelable("fullPageBox", fullBox.onSaveInstanceState());
        }
        MoPttActivity.onSaveExtras(outState, getClass().getSimpleName(), "onSaveInstanceState");
    }

    /**
     * enterFullPageMode runs first because it inflates fullBox, which must exist before its state
     * can be restored. Board posts are then cleared and reloaded from scratch.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        orientationChangeTemp = savedInstanceState.getBoolean("enableOrientationChangeTemp", false);
        if (savedInstanceState.getBoolean("inFullPageMode", false)) {
            enterFullPageMode(false, 0, 0);
            Parcelable parcelable = savedInstanceState.getParcelable("fullPageBox");
            fullBox.onRestoreInstanceState(parcelable);
        }
        if (ContentKeys.isBoardPostType(contentType)) {
            getContentView2().clearContent2();
            loadPageContent(true);
        }
    }

    /**
     * mailMode is read before super.onCreate because the ad decision and the bottom bar mode
     * depend on it. Example: with contentNativeRate 30, nextInt(100) gives 0 to 99 and an ad shows
     * for 31 of those values, unless full-house mode skips the draw. The bottom bar is off
     * whenever a full-house ad will show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mailMode = extras.getBoolean("mail", false);
        }
        AppConfig config = AppConfig.getInstance();
        boolean fullHouseAd = config.contentAdMode == 1;
        boolean shouldShowAd = !mailMode && config.hasContentNativeAds() && (fullHouseAd ||
                new Random().nextInt(100) <= AppConfig.getInstance().contentNativeRate);
        setGestureEnabled(true);
        setBottomBarMode(!(fullHouseAd && shouldShowAd) && checkPlayServices(false));
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        super.onCreate(savedInstanceState);
        if (isFinishing()) return; // a malformed link from outside closes the screen at once

        if (extras != null) {
            contentType = extras.getInt("type");
            String post = extras.getString("post");
            if(post != null) {
                this.post = Post.parse(post);
            }
            boardName = extras.getString("board");
            allowEdit = extras.getBoolean("allowEdit", false);
            // For non-web types, an author ending in "." cannot be replied to by mail; canReply
            // then hides that menu item.
            if (!ContentKeys.isWebPostType(contentType)) {
                canReply = !this.post.Author.endsWith(".");
            }
        }
        // Derives the mail receiver from the author so that mail replies can set the "receiver"
        // extra.
        if(this.post != null) {
            this.parseReceiver(this.post.Author);
        }
        setSkipWindowFitting(true);

        // contentReady is set only after the layout is inflated and bound, before any view is
        // looked up.
        setContentView(getLayoutId());
        androidx.databinding.DataBindingUtil.bind(getContentView());
        contentReady = true;
        contentBox = findViewById(R.id.content_box);
        // Font size, automatic image loading, text selection and profile pictures all come from
        // stored preferences; profile pictures also require isDarkTheme.
        contentBox.setTextSize(App.getInstance().getPreferences().getPostContentFontSize());
        contentBox.setAutoLoadImageEnabled(App.getInstance().getPreferences().isAutoLoadImages());
        contentBox.setTitle(post.getPrefixedTitle());
        contentBox.setEnableCopyPostContent(App.getInstance().getPreferences().isEnableCopyPostContent());
        contentBox.setShowProfilePicture(isDarkTheme() && App.getInstance().getPreferences().isShowProfilePicture());
        contentBox.setNativeAdEnabled(shouldShowAd);

        setCallbackOn(contentBox);
        setupTestBoard();
        // Posts that prefer full page open directly in it, without animation.
        if(post.prefersFullPage()) {
            enterFullPageMode(false, 0, 0);
        }
    }

    /**
     * Pausing the uploader before dropping it makes a late completion return early in
     * onImageUploaded, which checks isPaused.
     */
    @Override
    protected void onDestroy() {
        if (imageUploader != null) {
            imageUploader.pause();
            imageUploader = null;
        }
        attachHandler = null;
        if (contentBox != null) contentBox.destroy();
        if (fullBox != null) {
            fullBox.destroy();
        }
        super.onDestroy();
    }

    /**
     * Every load, scroll and loading indicator goes through this, so they act on whichever view is
     * visible.
     */
    PostContentContainer getContentView2() {
        if (fullPageMode) {
            return fullBox;
        }
        return contentBox;
    }

    /**
     * Picker and camera results are forwarded until onDestroy clears attachHandler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (attachHandler != null) {
            attachHandler.onActivityResult(requestCode, resultCode, intent);
        }
    }
    /**
     * Created on first use from the session state's transport and cached.
     */
    MixModeClient getMixClient() {
        if(mixClient == null) {
            mixClient = MixModeClient.getInstance(getSessionState().getTransport());
        }
        return mixClient;
    }
    @Override
    public void onPickFailed() {
        // Also reported when the user backs out of the picker: nothing to upload.
        AppLog.verbose("PostContentActivity", "No image picked");
    }

    @Override
    public void onImageSelected(Uri uri) {
        AppLog.verbose("PostContentActivity", "Upload image: " + uri.toString());
        if (imageUploader == null) {
            imageUploader = new ImgurUploader(this);
            imageUploader.completionListener = (sender, task) -> onImageUploaded(sender, (ImgurUploader.UploadTask) task);
            imageUploader.progressListener = (sender, task) -> onImageUploading(sender, (ImgurUploader.UploadTask) task);
        }
        imageUploader.enqueue(uri, uri.toString());
    }

    /**
     * Saves the caret before closing the reply box, because the link is inserted there once the
     * upload completes.
     */
    private void onImageUploading(Object sender, ImgurUploader.UploadTask task) {
        insertOffset = replyBox.getInput().getSelectionEnd();
        replyBox.dismiss();
        showSimpleProgress("照片上傳中...");
    }

    /**
     * Progress is dismissed before anything else. A paused uploader, which means the activity was
     * destroyed, stops here; otherwise the reply box is reopened, and then either a failure
     * message is shown or the link is inserted. Example: content "abc" with a saved offset of 3
     * and a 20-character link puts the caret at 23.
     */
    private void onImageUploaded(Object sender, ImgurUploader.UploadTask task) {
        try {
            dismissProgress();
            ImgurUploader uploader = (ImgurUploader) sender;
            if(uploader.isPaused()) {
                return;
            }
            replyBox.show();
            if (!task.success) {
                DialogHelper.showMessage(this, "照片上傳失敗，請再重試一次。若狀況持續發生，有可能是伺服器掛掉了。", "哎唷！", 1);
                return;
            }
            if (replyBox != null) {
                String currentContent = replyBox.getContent();
                int pos = insertOffset;
                StringBuilder content = new StringBuilder(currentContent);
                content.insert(pos, task.link);
                replyBox.setContent(content.toString());
                replyBox.getInput().setSelection(pos + task.link.length());
            }
        }catch (Exception e) {

        }
    }

    /**
     * When isReady() is true the URL comes straight from post.URL with no request; otherwise a
     * cached result is reused, and a load already running only shows a toast. A cancelled request
     * does nothing, success caches both URLs and runs m, and an error goes to onRestoreError.
     */
    void fetchWebLink(Runnable m) {
        if (getCurrentClient().isReady()) {
            webLinkReady = true;
            postUrl = post.URL;
            boardUrl = toMobileUrl(postUrl);
        }
        if (webLinkReady) {
            if (m != null) {
                m.run();
            }
            return;
        }
        if (loading) {
            Toast.makeText(this, "正在讀取文章內容，請稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        loading = true;
        showProgressWithCancel("取得文章網址...", true);
        currentTask = new ContextWorker(getCurrentClient(), this) {

            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                String link = ((EmailVerifyPage) getSession()).getWebUrl(post.ID);
                holder.setValue(link);
            }

            @Override
            protected void onResult(Result result) {
                loading = false;
                currentTask = null;
                dismissProgress();
                if (result.isRetryable()) {
                    AppLog.verbose(toString(), "Go to web link process cancelled");
                    return;
                }
                if (result.getError() == null) {
                    String link = (String) result.getValue();
                    webLinkReady = true;
                    postUrl = link;
                    boardUrl = toMobileUrl(postUrl);
                    if (m != null) {
                        m.run();
                    }
                } else {
                    onRestoreError(result.getError());
                }
            }
        };
        currentTask.execute2();
    }

    /**
     * Returns s unchanged when the share-link preference is on. Otherwise the last two path parts
     * become the share path. Example: ".../bbs/Board/M.1.A.html" gives group 1 "Board" and group 2
     * "M.1.A", joined as "Board.M.1.A" after the share prefix. If nothing matches, the whole URL
     * becomes the "url" query parameter on that prefix; if that fails, s is returned as it came.
     */
    String toMobileUrl(String s) {
        if(!App.getInstance().getPreferences().isUsePttCcShareLink()) {
            try {
                Pattern p = Pattern.compile(".*/(.*?)/(.*?).html$");
                Matcher matcher = p.matcher(s);
                if (matcher.find()) {
                    return "https://share.example/p/" + matcher.group(1) + "." + matcher.group(2);
                }
            } catch (Exception e) {

            }
            try {
                s = Uri.parse("https://share.example/p/").buildUpon().appendQueryParameter("url", s).build().toString();
            } catch (Exception e) {

            }
        }
        return s;
    }

    private void openBoardUrl() {
        openInBrowser(boardUrl);
    }

    private void openPostUrl() {
        openInBrowser(postUrl);
    }

    private void copyBoardUrl() {
        if (boardUrl != null) {
            CommonUtils.copyToClipboard(boardUrl);
        }
    }

    /**
     * Logs the share with the link's host, falls back to the client's post for a missing title,
     * and strips a trailing "?from=moptt", which is exactly 11 characters, before sending title
     * and link on separate lines.
     */
    void sharePostUrl() {
        if (boardUrl != null) {
            Bundle b = new Bundle();
            b.putString("domain", Uri.parse(boardUrl).getHost());
            b.putString("url", boardUrl);
            getAnalytics().logEvent("share", b);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String postTitle = post.getDisplayTitle();
            if (postTitle == null && getCurrentClient().getPost() != null) {
                postTitle = getCurrentClient().getPost().getDisplayTitle();
            }
            String url = boardUrl;
            if(url.endsWith("?from=moptt")) {
                url = boardUrl.substring(0, boardUrl.length() - 11);
            }
            intent.putExtra(Intent.EXTRA_TEXT, postTitle + "\n" + url);
            startActivity(Intent.createChooser(intent, "傳送到"));
        } else {
            DialogHelper.showMessage(this, "本看板目前不提供網頁版文章，無法分享", "唉呀！", 1);
        }
    }

    /**
     * A null URL means no web link was found, so a message is shown instead of an intent.
     */
    void openInBrowser(String url) {
        if (url != null) {
            Uri webPage = Uri.parse(url);
            Intent browser = new Intent(Intent.ACTION_VIEW, webPage);
            startActivity(browser);
        } else {
            DialogHelper.showMessage(this, "本看板目前不提供網頁版文章", "唉呀！", 1);
        }
    }

    /**
     * The running task is cancelled first so that its result cannot act on a closing screen;
     * closing keeps the step back to a single call, and finish runs every time.
     */
    void exitPage() {
        if(currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (!closing) {
            closing = true;
            stepBackFromPost();
        }
        this.finish();
    }

    /**
     * Board post types leave the client where it is; other types go back only while the client
     * still shows a post page.
     */
    private void stepBackFromPost() {
        if (!ContentKeys.isBoardPostType(contentType) && getCurrentClient().getPageType() == PageType.Post) {
            getCurrentClient().goBack();
        }
    }
    /**
     * While a comment is being pushed, leaving needs confirmation; the confirmed path marks the
     * client busy, then exits.
     */
    @Override
    public void onBackPressed() {
        if (pushing) {
            DialogHelper.showMessageWithListener(this, "目前工作尚未完成，要中止連線來取消工作嗎？", "唉呀！", 3, (dialog, which) -> onExitConfirmed(dialog, which));
            return;
        }
        exitPage();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        getCurrentClient().setBusy(true);
        exitPage();
    }

    /**
     * Used when a scroll-to-end request is met, to move the active view to its bottom.
     */
    private void resetScrollPosition() {
        getContentView2().scrollToBottom();
    }

    public void hideLoading() {
        getContentView2().setLoading(false);
    }
    /**
     * True between onPause and onResume; onContentUpdated ignores updates while it is set.
     */
    boolean paused2;

    public void showLoading(String text) {
        getContentView2().setLoadingState(true, text);
    }

    /**
     * Sets crash-report keys, points the ad session at the current board, resumes the visible view
     * and re-enables the mix client. The pinch tutorial is skipped for posts that open in full
     * page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused2 = false;
        FirebaseCrashlytics.getInstance().setCustomKey("post_content_type", ContentKeys.getContentKey(contentType));
        if(contentBox.getNativeAdManagerSession() != null) {
            contentBox.getNativeAdManagerSession().setBoard(getBoardName());
        }
        getContentView2().onShow();
        boolean mixMode = getCurrentClient() instanceof MixModeClient;
        FirebaseCrashlytics.getInstance().setCustomKey("using_mix_mode_clinet", mixMode);
        if(mixMode) {
            getMixClient().setEnabled(true);
        }

        if(!post.prefersFullPage()){
            showShowcaseOnLayout(1, "切換到整頁模式", "使用兩指縮小手勢進入整頁模式觀看文章，各類圖案表格讓你看得清清楚楚！", R.drawable.screen_swipe, false, null);
        }
    }
    @Override
    protected void onPause(){
        super.onPause();
        paused2 = true;
        getContentView2().onPageHidden();
    }

    /**
     * Only the normal view follows the orientation; the full-page view is not told.
     */
    @Override
    protected void onLayoutRefresh() {
        super.onLayoutRefresh();
        contentBox.setOrientation(isPortrait());
    }

    /**
     * A telnet client error as the cause clears the view and reloads the whole post; the base
     * handling still runs afterwards.
     */
    @Override
    protected void onRestoreError(Exception e) {
        if (e.getCause() instanceof PttClient2.TelnetClientException) {
            getContentView2().clearContent2();
            loadPageContent(true);
        }
        super.onRestoreError(e);
    }

    /**
     * A stored "origin" photo URL opens at once; otherwise the photo is requested and opened when
     * openUrlIfPresent receives a non-null URL.
     */
    @Override
    public void onLinkFound(String link) {
        String url = PhotoLoader.getInstance().getStoredPhotoUrl("origin", link);
        if(url != null) {
            PhotoDialogFragment.showPhotoDialog(this, url);
            return;
        }
        PhotoLoader.getInstance().requestPhoto(link, "origin", (o, u) -> openUrlIfPresent(o, (String) u));
    }

    /**
     * Opens a chat with the user id reported by the content view.
     */
    @Override
    public void onImageFound(String userId) {
        startActivity(TalkActivity.createIntent(this, userId));
    }

    /**
     * Returns without work while loading or closing, while disconnected, after deletion, during
     * state restore or while the age gate shows. refresh lets the fetch go to the remote side;
     * false continues from the page state. Progress shows inline for plain loads and as a dialog
     * for navigation or automatic paging.
     */
    protected void loadPageContent(boolean refresh) {
        if (loading || closing || !getCurrentClient().isConnected() || postDeleted || StateRestorer.running || AgeGate.isShown()) {
            return;
        }
        PostContentPageState state = null;
        if (getCurrentClient().getCurrentPageState() instanceof PostContentPageState) {
            state = (PostContentPageState) getCurrentClient().getCurrentPageState();
            // A page state marked NoContent means there is nothing to fetch.
            if(state.NoContent) {
                return;
            }
        }
        //If previous page is fully loaded, skip sending request
        if (!refresh && state != null && state.isFullyLoaded()) {
            // A fully loaded post only completes a pending scroll-to-end, with no request sent.
            if (scrollToEnd) {
                scrollToEnd = false;
                dismissProgress();
                resetScrollPosition();
            }
            return;
        }
        // A refreshing load with scrollToEnd set takes just one batch; onResult then calls
        // scrollToBottom again to continue with non-refresh loads.
        final boolean autoTurnPage = scrollToEnd && refresh;
        // On a paged view sitting exactly on a page boundary, with no navigation pending, nothing
        // is fetched; the pager's next-page hint drives the next load.
        if (shouldAutoLoad(state) && pendingMode == PageMode.None) {
            return;
        }
        // Runs when the worker reports a cancellation, clearing loading and progress.
        Runnable m = () -> finishLoading();
        if (pendingMode == PageMode.None && !autoTurnPage) {
            showLoading("載入" + getTypeLabel() + "內容" + (!scrollToEnd ? "..." : "...完成後將移至最底"));
        } else {
            showProgress("載入" + getTypeLabel() + "內容" + (!scrollToEnd ? "..." : "...完成後將移至最底"));
        }
        loading = true;
        // Captured so that onResult can drop content fetched for the other view if the mode
        // changed meanwhile.
        final boolean inFullPageMode = fullPageMode;
        currentTask = new ContextWorker(getCurrentClient(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                sharedPageCache.setSize(0);
                sharedPageCache.setSize(1);
                PttClient2 session = getSession();
                int count = 0;
                List<PostContentInline> all = null;
                // Each pass fetches one batch. Plain loads return after the first batch;
                // scroll-to-end, Prev and full page loads gather batches in all until their stop
                // condition holds.
                while (!isCancelled()) {
                    PostContentInline[] inlines;
                    PttClient2.FetchOptions options = new PttClient2.FetchOptions();
                    // allowRemote follows refresh, forceRefresh follows plain-text mode, and
                    // keepAlive follows full page mode.
                    options.allowRemote = refresh;
                    options.forceRefresh = plainTextMode;
                    options.keepAlive = fullPageMode;

                    inlines = session.fetchPostContent(getBoardName(), post, options);
                    if (isCancelled()) {
                        // the screen was closed while the post was read: the reader is left as exitPage does;
                        // a reload on the screen (full page mode toggled) stays in it
                        if (closing) {
                            stepBackFromPost();
                        }
                        holder.markHandled();
                        return;
                    }
                    // Full page mode stops after three batches or at completion. Example: a post
                    // that needs five batches shows only the first three. Prev stops at a page
                    // boundary or at completion, scroll-to-end only at completion, and
                    // autoTurnPage after one batch.
                    if (scrollToEnd || pendingMode == PageMode.Prev || fullPageMode) {
                        //Expect many requests for a long post
                        ++count;
                        if (all == null) {
                            all = new ArrayList<>();
                        }
                        if(inlines != null){
                            all.addAll(Arrays.asList(inlines));
                        }
                        if (session.getCurrentPageState() instanceof PostContentPageState) {
                            PostContentPageState currentState = (PostContentPageState) session.getCurrentPageState();
                            boolean isComplete = currentState.isFullyLoaded();
                            if (autoTurnPage || scrollToEnd && isComplete
                                    || fullPageMode && (count == 3 || isComplete)
                                    || pendingMode == PageMode.Prev && (shouldAutoLoad(currentState)|| isComplete)) {
                                inlines = all.toArray(new PostContentInline[0]);
                            } else {
                                continue;
                            }
                        } else {
                            // Without a post page state no stop condition can be tested, so the
                            // loop fetches again.
                            continue;
                        }
                    }
                    // On a post page the prefixed title is stored into the page state alongside
                    // the content.
                    holder.setValue(inlines);
                    if(holder.getValue() != null && getCurrentClient().getPageType() == PageType.Post) {
                        ((PostContentPageState) getCurrentClient().getCurrentPageState()).Title = post.getPrefixedTitle();
                    }
                    return;
                }
                // Reached only when the loop ends through cancellation, so the result carries no
                // content.
                holder.markHandled();
            }

            // loading and currentTask are cleared first so that any follow-up load started below
            // can pass the guard.
            @Override
            protected void onResult(Result result) {
                PttClient2 session = getSession();
                currentTask = null;
                loading = false;
                hideLoading();
                dismissProgress();
                if (result.isRetryable()) {
                    AppLog.verbose(toString(), "Loading page content process cancelled");
                    m.run();
                    return;
                }
                if (result.getError() == null) {
                    if(inFullPageMode != fullPageMode) {
                        //Full page mode changed while loading
                        return;
                    }
                    PostContentContainer contentBox = getContentView2();
                    if (result.getValue() != null) {
                        PostContentInline[] inlines = (PostContentInline[]) result.getValue();
                        AppLog.verbose(toString(), "Got " + inlines.length + " inlines");
                        // pendingMode is consumed here. Refresh hides and resumes the view, and
                        // Prev scrolls it down before clearing; every other pending mode just
                        // clears the old content.
                        PageMode mode = pendingMode;
                        pendingMode = PageMode.None;
                        if (session.getCurrentPageState() instanceof PostContentPageState) {
                            contentBox.setPageState((PostContentPageState) session.getCurrentPageState());
                        }
                        if (mode != PageMode.None) {
                            if (mode == PageMode.Refresh) {
                                contentBox.onHide();
                                contentBox.onResume();
                            }else if (mode == PageMode.Prev) {
                                contentBox.scrollToBottom();
                            }
                            contentBox.clearContent2();
                        }
                        contentBox.setInlines(inlines);
                        // Post info is applied once, but the URL and the ad placement are updated
                        // on every load; adult boards get no placement URL.
                        if (session.getPost() != null) {
                            if(!interactiveShown) {
                                interactiveShown = true;
                                applyPostInfo(session.getPost());
                            }

                            post.URL = session.getPost().URL;
                            if (post.URL != null && !AppConfig.getInstance().isAdultBoard(post.getBoardName())) {
                                AdContentUrls.setPlacementUrl(PostScreen.PostContent, post.URL);
                            } else {
                                AdContentUrls.setPlacementUrl(PostScreen.PostContent, null);
                            }
                            // The read report is sent once, and only for non-mail, non-MarrowItem
                            // posts with a URL when the trek config flag is on.
                            if (post.URL != null && !trekSent && !mailMode && !(post instanceof MarrowItem) && AppConfig.getInstance().trek) {
                                trekSent = true;
                                PostReadTracker.getInstance().reportReadAsync(getBoardName(), post);
                            }
                        }
                        contentBox.invalidate();
                        // Refresh, Prev and Home slide in from the left, Next and End from the
                        // right; after Home or Next the view is paused.
                        if (mode != PageMode.None) {
                            if (mode == PageMode.Refresh) {
                                contentBox.slideInFromLeft();
                            } else if (mode != PageMode.Next && mode != PageMode.End) {
                                contentBox.slideInFromLeft();
                            } else {
                                contentBox.slideInFromRight();
                            }
                            if (mode == PageMode.Home || mode == PageMode.Next) {
                                contentBox.onPause();
                            }
                        }
                        updateBookmarkState();
                        if(autoTurnPage) {
                            scrollToBottom();
                        } else {
                            PostContentPageState state = (PostContentPageState) ObjectUtils.castIfInstance(session.getCurrentPageState(),
                                    PostContentPageState.class);
                            // The && binds tighter than ||, so scrollToEnd alone also passes.
                            // Example: CurrentPage 2 of TotalPages 5 at 40 percent shows the
                            // next-page hint, while with scrollToEnd set the next batch is loaded
                            // at once.
                            if (state != null && (state.CurrentPage < state.TotalPages && state.Percentage < 100) || scrollToEnd) {
                                if (!scrollToEnd) {
                                    //Load by navigationView control next
                                    contentBox.showNextPageHint();
                                } else {
                                    loadPage();
                                }
                            }
                        }
                    } else if (session.getPageType() == PageType.PostList
                            || ContentKeys.isBoardPostType(contentType)) {
                        // No content on a post list, or for a board post, is treated as deleted;
                        // further loads are blocked and confirming the dialog closes the screen.
                        postDeleted = true;
                        DialogHelper.showMessageWithListener(PostContentActivity.this, "本文已被刪除", "唉呀！", 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                } else {
                    onRestoreError(result.getError());
                }
            }
        };
        loading = true;
        currentTask.execute2();
        AppLog.verbose("PostContentActivity", "Load post content...");
    }
    private boolean plainTextMode = false;

    void setCallbackOn(PostContentContainer view) {
        view.setCallback(this);
    }
    /**
     * The parameter is the session's post and shadows the field. Its warnings are shown as
     * dialogs, its title fills an empty one, and its date is copied into the field.
     */
    protected void applyPostInfo(Post post) {
        PttClient2 currentClient = getCurrentClient();
        if(post.includeInteractiveContent) {
            DialogHelper.showMessage(this, "此文章包含互動式內容，在手機上可能無法正常呈現", "哎唷！", 1);
        }
        if(post.needVerify) {
            DialogHelper.showMessage(this, "本篇文章內容經站方授權之板務管理人員判斷有尚待證實之處，\n請使用者於閱讀時自行參閱其他資訊來源，對文章內容真實性進一步查證", "唉呀！", 1);

        }
        if(TextUtils.isEmpty(this.post.getPrefixedTitle()) && !TextUtils.isEmpty(post.Title)) {
            contentBox.setTitle(currentClient.getPost().Title);
        }
        if (post.Author != null) {
            // With a split limit of 2, "user1 (nick)" gives "user1" for the blacklist check, while
            // the full author string is still shown, with a blocked mark when listed.
            String[] piece = post.Author.split("\\s", 2);
            String userId = piece[0];
            String authorId = post.Author;
            if (Blacklist.getCurrent().containsUser(userId)) {
                authorId = Blacklist.getCurrent().withBlockedMark(post.Author);
            }
            contentBox.setAuthor("作者: " + authorId);
        }
        // A null date or one at epoch zero is treated as unknown and not shown.
        if (post.Date != null && post.Date.getTime() != 0) {
            this.post.Date = post.Date;
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            contentBox.setDate("時間: " + simpleDateFormat.format(post.Date));

        }
    }

    /**
     * fullBox is inflated from the stub on first entry and gets the title and callbacks then. The
     * back gesture is disabled while it shows. When animated, contentBox shrinks to half size
     * around (cx, cy) and fades out over 200 ms as fullBox fades in; at the end contentBox is
     * hidden with its alpha restored, while its scale is reset only by exitFullPageMode.
     */
    void enterFullPageMode(boolean animate, float cx, float cy) {
        if (fullBox == null) {
            fullBox = (PostContentBoxFull) ((ViewStub) findViewById(R.id.post_content_full_stub)).inflate();
            fullBox.setTitle(contentBox.getTitle());
            setCallbackOn(fullBox);
        }
        fullPageMode = true;
        onGoBackGestureDisabled();
        if (animate) {
            contentBox.setPivotX(cx);
            contentBox.setPivotY(cy);
            fullBox.setVisibility(View.VISIBLE);
            fullBox.setAlpha(0);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(ObjectAnimator.ofFloat(contentBox, View.SCALE_X, 0.5f))
                    .with(ObjectAnimator.ofFloat(contentBox, View.SCALE_Y, 0.5f))
                    .with(ObjectAnimator.ofFloat(contentBox, View.ALPHA, 0))
                    .with(ObjectAnimator.ofFloat(fullBox, View.ALPHA, 1));
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    contentBox.setAlpha(1);
                    contentBox.setVisibility(View.GONE);
                    fullBox.setAlpha(1);
                }
            });
            animatorSet.start();
        } else {
            fullBox.setVisibility(View.VISIBLE);
            contentBox.setVisibility(View.GONE);
        }
        // The menu is rebuilt because its items depend on fullPageMode, and the tutorial points at
        // the exit button from the side opposite the menu bar.
        rebuildMenuPopup();
        refreshMenu();
        showTutorialAt(0, "返回一般模式", "你現在使用的是整頁閱讀模式，點選此按鈕返回一般閱讀模式",
                getMenuPopup().getIconButton(16), 1500, getMenuPopup().getGravity() == Gravity.BOTTOM ? Gravity.TOP : getMenuPopup().getGravity() == Gravity.LEFT? Gravity.RIGHT : Gravity.LEFT, TargetConfig.Shape.CIRCLE, null);
    }

    /**
     * Uses fullBox, so it is only reached after enterFullPageMode. contentBox's scale is reset
     * before it fades back in, and fullBox is hidden with its alpha restored at the end of the 200
     * ms animation.
     */
    void exitFullPageMode() {
        fullPageMode = false;
        onGoBackGestureEnabled();

        contentBox.setVisibility(View.VISIBLE);
        contentBox.setScaleX(1);
        contentBox.setScaleY(1);
        contentBox.setAlpha(0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(contentBox, View.ALPHA, 1))
                .with(ObjectAnimator.ofFloat(fullBox, View.ALPHA, 0));
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                fullBox.setAlpha(1);
                fullBox.setVisibility(View.GONE);
                contentBox.setAlpha(1);
            }
        });
        animatorSet.start();
        rebuildMenuPopup();
        refreshMenu();
    }

    /**
     * Moves the page state back to the first page and clears the visible view. loading is cleared
     * after cancelling so that the refreshing load is not refused by its own guard.
     */
    void resetToNormalMode() {
        if (getCurrentClient().getCurrentPageState() instanceof PostContentPageState) {
            PostContentPageState state = (PostContentPageState) getCurrentClient().getCurrentPageState();
            state.CurrentPage = 0;
            state.startJump(true);
        }
        getContentView2().clearContent2();
        if (currentTask != null) {
            currentTask.cancel();
        }
        loading = false;
        loadPageContent(true);
    }
    boolean isDarkTheme() {
        return getSessionState().getPageCount() == 1;
    }

    /**
     * Only the deletion message closes the screen; other messages routed through showErrorDialog
     * just dismiss.
     */
    private void onDeletedDialog(String title, DialogInterface dialog, int which) {
        if (title.equals("本文已被刪除")) {
            finish();
        }
    }

    private void finishLoading() {
        loading = false;
        dismissProgress();
    }

    /**
     * A successful edit on request code 4081 tells the caller to reload and finish; non-mail
     * successes also feed the rating trigger.
     */
    private void onEditResult(ActivityResult result) {
        if(result.getResultCode() == RESULT_OK) {
            if (requestCode == 4081) {
                getActivityResultHelper().setResultCode(RESULT_OK);
                getActivityResultHelper().putExtra("data_need_reload", true);
                getActivityResultHelper().putExtra("data_need_finish", true);
            }
            if(!mailMode) {
                AdsInitKt.trackEvent(App.getApp(), RatingTrigger.AfterPost.getValue(), 1000L);
            }
        }
        onReplyResult(result.getResultCode());
    }
    /**
     * On request code 4081, the caller is told to finish whatever the result code.
     */
    private void onDeleteResult(ActivityResult result) {
        if (requestCode == 4081) {
            getActivityResultHelper().setResultCode(RESULT_OK);
            getActivityResultHelper().putExtra("data_need_finish", true);
        }
        onReplyResult(result.getResultCode());
    }

    /**
     * RESULT_OK invalidates a PttPostClient post and closes. Codes other than 2 reset the page
     * state and reload; code 1 keeps the current content until the new content replaces it. Code 2
     * flags a reload for request code 4081 and leaves through onBackPressed, which still asks if a
     * comment is being pushed.
     */
    void onReplyResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            if (getCurrentClient().getPageType() == PageType.Post) {
                if (getCurrentClient() instanceof PttPostClient) ((PttPostClient) getCurrentClient()).invalidatePost();
            }
            finish();
            return;
        }
        if (resultCode != 2) {
            if (getCurrentClient().getPageType() == PageType.Post) {
                ((PostContentPageState) getCurrentClient().getCurrentPageState()).reset();
            }
            if (resultCode != 1) {
                getContentView2().clearContent2();
            }
            pendingMode = PageMode.Refresh; // the reloaded post replaces the content kept meanwhile
            loadPageContent(true);
            return;
        }
        if (requestCode == 4081) {
            getActivityResultHelper().setResultCode(RESULT_OK);
            getActivityResultHelper().putExtra("data_need_reload", true);
        }
        onBackPressed();
    }

    /**
     * force is true so that replying to a closed post asks for confirmation first.
     */
    private void navigateToEdit(int push, String target, int type) {
        openPostEdit(push, target, type, true);
    }
    private void showPopupMenu() {
        ForwardToDialog menu = new ForwardToDialog(this);
        menu.listener = o -> onShareMenu(menu, o);
        menu.show();
    }

    /**
     * Forwards to the address typed in the dialog.
     */
    private void onShareMenu(ForwardToDialog menu, Object sender) {
        forwardPost(menu.getInputText());
    }

    /**
     * Shares the loading guard with content loads, so forwarding waits for a running load; success
     * confirms the target and errors go to onRestoreError.
     */
    private void forwardPost(String target) {
        if (loading) {
            Toast.makeText(this, "正在讀取文章內容，請稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        loading = true;
        showProgressWithCancel("轉寄文章...", true);
        currentTask = new ContextWorker(getCurrentClient(), this) {

            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                ((EmailVerifyPage) getSession()).forwardTo(target);
            }

            @Override
            protected void onResult(Result result) {
                loading = false;
                currentTask = null;
                dismissProgress();
                if (result.isRetryable()) {
                    AppLog.verbose(toString(), "Forward process cancelled");
                    return;
                }
                if (result.getError() == null) {
                    DialogHelper.showMessage(PostContentActivity.this, "已成功轉寄到 " + target, "啊哈！", 1);
                } else {
                    onRestoreError(result.getError());
                }
            }
        };
        currentTask.execute2();
    }

    /**
     * The size at opening is captured so that confirming without a change does no relayout.
     */
    private void showTextSizeDialog() {
        FontSizeDialog fsd = new FontSizeDialog(this);
        int fontSize = fsd.getSelectedSize();
        fsd.listener = new ForwardConfirmListener(){

            @Override
            public void onConfirm(Object sender) {
                //Only apply when changed
                if(fontSize != fsd.getSelectedSize()) {
                    showTextSizeLoading(fsd.getSelectedSize());
                }
            }
        };
        fsd.show();
    }

    /**
     * The overlay is shown first, and the relayout is posted to the handler so that it runs after
     * the current message, with the overlay already on screen.
     */
    public void showTextSizeLoading(int fontSize) {
        ActivityProgressKt.showLoadingOverlay(this, "請稍候...").setShowIcon(false);
        new Handler().post(() -> applyTextSize(fontSize));
    }

    /**
     * Only the normal view gets the new size; reloadInlines lays out the current content again in
     * it.
     */
    private void applyTextSize(int fontSize) {
        contentBox.setTextSize(fontSize);
        contentBox.reloadInlines();
        dismissProgress();
    }

    /**
     * pushing is set until a result arrives, and onBackPressed checks it. In mix mode the post is
     * loaded first; when loadPost returns false no worker starts and its listener takes over. An
     * error clears pushing, while an error code calls pushPost again with the same arguments.
     */
    private void pushPost(CommentVoteType type, String pushContent) {
        pushing = true;
        pushType = type;
        Runnable finish = () -> onPushFinished();
        showProgressWithCancel("把推文推出去...", true);
        if(getCurrentClient() instanceof MixModeClient) {
            if(!getMixClient().loadPost(post, PostContentActivity.this, new PttClient2.ClientListener() {
                @Override
                public void onError(String text) {
                    if(pushing) {
                        pushing = false;
                        dismissProgress();
                    }
                    if(text.equals("登入失敗") || text.equals("找不到這個文章代碼(AID)，可能是文章已消失，或是你找錯看板了")) {
                        showPushFailed();
                    }
                }

                @Override
                public void onErrorCode(int reason, String id) {
                    pushPost(type, pushContent);
                }
            })) {
                return;
            }
        }
        currentTask = new ContextWorker(getCurrentClient(), this) {

            @Override
            protected void compute(ArgHolder holder) throws IOException {
                PttClient2 session = getSession();
                ValueHolder draft = new ValueHolder();
                // A non-null warning from the request becomes the result value; the draft it
                // returns is stored both in PostDialog.pendingText and in the settings.
                String warning = session.request(type, pushContent, draft);
                if (warning != null) {
                    holder.setValue(warning);
                }
                PostDialog.pendingText = (String) draft.value;
                AppSettings settings = new AppSettings(PostContentActivity.this);
                settings.setCommentDraft((String) draft.value);
                if (isCancelled()) {
                    holder.markHandled();
                }
            }

            private void onRetryChoice(DialogInterface d, int which) {
                sendComment();
            }

            @Override
            protected void onResult(Result result) {
                currentTask = null;
                pushing = false;
                dismissProgress();
                if (result.isRetryable()) {
                    AppLog.verbose(toString(), "Pushing process cancelled");
                    return;
                }
                if (result.getError() == null) {
                    pushed = true;
                    // A warning is shown first, and sendComment runs when it is dismissed;
                    // otherwise sendComment runs at once.
                    if (result.getValue() instanceof String) {
                        //If result is string, a dialog will connect the flow
                        DialogHelper.showMessageWithListener(PostContentActivity.this, (String) result.getValue(), "唉呀！", 1,
                                (dialog, which) -> onRetryChoice(dialog, which));
                    }else {
                        sendComment();
                    }
                } else {
                    onRestoreError(result.getError());
                }
            }
        };
        currentTask.execute2();
    }

    /**
     * Asks at most until a definite answer arrives. Item 22 in the menu means it currently offers
     * removal, so the menu is rebuilt only when that disagrees with the answer.
     */
    private void updateBookmarkState() {
        if(SessionManager.getInstance().isSessionOfType(CacheType.Bookmarks) && canBookmark() && !bookmarkChecked) {
            Boolean isBookmarked = BookmarkActionsKt.isBookmarked(this);
            if(isBookmarked != null) {
                bookmarkChecked = true;
                boolean bookmarked = getMenuPopup().hasItem(22);
                if(isBookmarked != bookmarked) {
                    rebuildMenuPopup();
                    refreshMenu();
                }
            }
        }
    }

    /**
     * Logs the vote type as push, boo or arrow, then scrolls to the bottom, which reloads so that
     * the new comment shows; non-mail comments also feed the rating trigger.
     */
    private void sendComment() {
        Bundle b = new Bundle();
        b.putString("type", pushType == CommentVoteType.Push ? "推" : (pushType == CommentVoteType.Boo ? "噓" : "→"));
        getAnalytics().logEvent("post_comment", b);

        scrollToBottom();
        if(!mailMode) {
            AdsInitKt.trackEvent(App.getApp(), RatingTrigger.AfterComment.getValue(), 1000L);
        }
    }

    private void onPushFinished() {
        pushing = false;
        dismissProgress();
    }

    protected void showPushFailed() {
        showErrorDialog("熱門文章推文功能壞了或您不具該看板閱讀權限，請稍後再試");
    }
    protected void showErrorDialog(String text) {
        DialogHelper.showMessageWithListener(this,text, "唉呀！", 1, (dialog, which) -> onDeletedDialog(text, dialog, which));
    }

    String getTypeLabel() {
        if (mailMode) {
            return "信件";
        }
        return "文章";
    }

    /**
     * The post's own board name wins; the "board" extra is the fallback.
     */
    String getBoardName() {
        String desc = post.getBoardName();
        if(desc != null) {
            return desc;
        }
        return boardName;
    }

    /**
     * Only two-finger touches in normal mode reach the detector. getScaleFactor compares with the
     * previous event, so a pinch of 0.6 or less in one step enters full page at the pinch focus
     * and reloads. Exceptions from the detector are dropped, and every event still goes to the
     * base class.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!fullPageMode && ev.getPointerCount() == 2) {
            if (scaleDetector == null) {
                scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = detector.getScaleFactor();
                        AppLog.info(toString(), "onScale: " + scale);
                        if (scale <= 0.6) {
                            enterFullPageMode(true, detector.getFocusX(), detector.getFocusY());
                            resetToNormalMode();
                            return true;
                        }
                        return false;
                    }
                });
            }
            try {
                scaleDetector.onTouchEvent(ev);
            } catch (Exception e) {

            }
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Board post types use the mix-mode client and other types use the session state; every load
     * and action goes through this choice.
     */
    PttClient2 getCurrentClient() {
        if(ContentKeys.isBoardPostType(contentType)) {
            return getMixClient();
        } else {
            return getSessionState();
        }
    }

    /**
     * Wires the pager that the content view supplies to the four navigation handlers here.
     */
    @Override
    public void addPager(PageNavigationView view) {
        view.getNextPageButton().setOnClickListener(v -> onNextPageClicked(view, v));
        view.getPrevPageButton().setOnClickListener(v -> onPrevPageClicked(view, v));
        view.getLastPageButton().setOnClickListener(v -> onEndClicked(view, v));
        view.getFirstPageButton().setOnClickListener(v -> onHomeClicked(view, v));
    }

    /**
     * The pager is disabled to stop repeated taps during the load. The target is the first line
     * after the pages shown; example: 2 pages of 20 give 40. The jump starts only if the state is
     * not already there.
     */
    private void onNextPageClicked(PageNavigationView view, View v) {
        view.setEnabled(false);
        PageState state = getCurrentClient().getCurrentPageState();
        if (state != null && state instanceof PostContentPageState) {
            PostContentPageState contentPageState = (PostContentPageState) state;
            int targetIndex = contentBox.getPageCount() * contentBox.getPageSize();
            if(contentPageState.CurrentPage != targetIndex) {
                contentPageState.CurrentPage = targetIndex;
                contentPageState.startJump(true);
            }
            pendingMode = PageMode.Next;
            contentBox.slideOutToLeft();
            loadPage();
        }
    }

    /**
     * The target is the start of the page before the last shown; example: 3 pages of 20 give 20.
     * The jump always starts.
     */
    private void onPrevPageClicked(PageNavigationView view, View v) {
        view.setEnabled(false);
        PageState state = getCurrentClient().getCurrentPageState();

        if (state != null && state instanceof PostContentPageState) {
            PostContentPageState contentPageState = (PostContentPageState) state;
            int targetIndex = (contentBox.getPageCount() - 2) * contentBox.getPageSize();
            contentPageState.CurrentPage = targetIndex;
            contentPageState.startJump(true);
            pendingMode = PageMode.Prev;
            contentBox.slideOutToRight();
            loadPage();
        }
    }

    /**
     * Full page mode never auto-loads. Example of the Prev case: 3 pages of size 20 expect 40, so
     * a CurrentPage of 41 is changed to 40 and true is returned. Otherwise a nonzero multiple of
     * the page size on a paged view counts as a page boundary.
     */
    private boolean shouldAutoLoad(PostContentPageState state) {
        if(fullPageMode) {
            return false;
        }
        boolean isMidPage = contentBox.isPaged()
                && state != null && state.CurrentPage != 0 && state.CurrentPage % contentBox.getPageSize() == 0;
        if (pendingMode == PageMode.Prev
                && (contentBox.getPageCount() - 1) * contentBox.getPageSize() == state.CurrentPage - 1) {
            state.CurrentPage = state.CurrentPage - 1;
            return true;
        }
        return isMidPage;
    }

    /**
     * A non-refresh load continues from the page state instead of fetching from the start.
     */
    private void loadPage() {
        loadPageContent(false);
    }

    private void onEndClicked(PageNavigationView view, View v) {
        view.setEnabled(false);
        scrollToEndOfPost();
    }

    /**
     * The worker moves the session to the end in steps of the view's page size. Its onResult
     * ignores the result and loads in End mode with scrollToEnd set. The slide-out starts at once,
     * and nothing happens without a post page state.
     */
    private void scrollToEndOfPost() {
        if (getCurrentClient().getCurrentPageState() instanceof PostContentPageState) {
            ContextWorker worker = new ContextWorker(getCurrentClient(), this) {

                @Override
                protected void compute(ArgHolder holder) {
                    ((EmailVerifyPage) getSession()).jumpToEnd(getContentView2().getPageSize());
                }

                @Override
                protected void onResult(Result result) {
                    scrollToEnd = true;
                    pendingMode = PageMode.End;
                    loadPage();
                }
            };
            worker.execute2();
            AppLog.verbose("PostContentActivity", "Move to end of post...");
            contentBox.slideOutToLeft();
        }
    }
    private void onHomeClicked(PageNavigationView view, View v) {
        view.setEnabled(false);
        PageState state = getCurrentClient().getCurrentPageState();

        if (state != null && state instanceof PostContentPageState) {
            PostContentPageState contentPageState = (PostContentPageState) state;
            contentPageState.CurrentPage = 0;
            contentPageState.startJump(true);
            pendingMode = PageMode.Home;
            loadPage();
        }
    }

    /**
     * In normal mode CurrentPage is rounded down to the start of the page holding the line before
     * it. Example: 45 with page size 20 gives 40, 40 gives 20, and 0 gives 0 because integer
     * division truncates toward zero. Full page mode restarts at 0.
     */
    private void refreshPage() {
        if (loading || !(getCurrentClient().getCurrentPageState() instanceof PostContentPageState)) {
            return;
        }
        PostContentPageState contentPageState = (PostContentPageState)getCurrentClient().getCurrentPageState();
        if (!fullPageMode) {
            contentPageState.CurrentPage = ((contentPageState.CurrentPage - 1) / contentBox.getPageSize()) * contentBox.getPageSize();
        }else {
            contentPageState.CurrentPage = 0;
        }
        contentPageState.startJump(true);
        pendingMode = PageMode.Refresh;
        contentBox.slideOutToRight();
        loadPageContent(true);
    }

    /**
     * Content updates trigger a load only when nothing is loading and the screen is not paused.
     */
    @Override
    public void onContentUpdated() {
        if (!loading && !paused2) {
            loadPage();
        }
    }

    /**
     * Brings back the load-all-images item when new content arrives and automatic loading is off.
     */
    @Override
    public void onContentAdded() {
        if(!getMenuPopup().hasItem(7) && !contentBox.isAutoLoadImage()) {
            getMenuPopup().addMenuItem(7, "載入全部圖片");
        }
    }

    /**
     * Returns false when the board is not available to the account; statusLock decides whether the
     * explanation dialog is shown.
     */
    public boolean checkPttLogin(boolean statusLock) {
        if(!getCurrentClient().isBoardAvailable(getBoardName())) {
            if(statusLock) {
                DialogHelper.showMessage(this, "你的PTT帳號尚未通過認證，請先填寫註冊單哦！如果你已填寫，請靜候站長完成認證！",
                        "哎唷！", 1);
            }
            return false;
        }
        return true;
    }

    /**
     * While the temporary flag is set, rotation follows the sensor instead of the stored lock.
     */
    @Override
    public void applyOrientationLock() {
        if(!orientationChangeTemp) {
            super.applyOrientationLock();
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * After finishing, the mix client is disabled and refreshed back to the main page; failures
     * are only logged.
     */
    @Override
    public void finish() {
        super.finish();
        if (getCurrentClient() instanceof MixModeClient) {
            try {
                getMixClient().setEnabled(false);
                getMixClient().refreshPages(PageType.Main, this);
            } catch (Exception e) {
                AppLog.verbose(getClass().getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Items the base class does not handle go to the content view together with the current post.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = super.onContextItemSelected(item);
        if(!ret) {
            return contentBox.handleContextItem(this, item, post);
        }
        return ret;
    }

    /**
     * Called from the closed-post confirmation; force is false so that the prompt does not appear
     * again.
     */
    private void onEditConfirmed(int push, String target, int type, DialogInterface dialog, int which) {
        openPostEdit(push, target, type, false);
    }
    /**
     * Checks board access first. Edit type 17 on a post whose Modifier is "s", ignoring case, asks
     * before replying when force is set. Mail needs a receiver. Type 9 gets no title and goes
     * through editLauncher; the other types go through replyLauncher, both with request code 4093,
     * and "receiver" is added when hasFlag2 holds for the type.
     */
    private void openPostEdit(int push, String target, int type, boolean force) {
        if (!checkPttLogin(true)) {
            return;
        }
        if(type == 17 && post.Modifier.toLowerCase().equals("s") && force) {
            DialogHelper.showDialog(this, "此篇文章已結案, 確定要回應嗎?", "哎唷！", 3, (dialog, which) -> onEditConfirmed(push, target, type, dialog, which), null);
            return;
        }
        if(!mailMode || receiverId != null) {
            Intent intent = new Intent(this, PostEditActivity.class);
            intent.putExtra("reply", push);
            intent.putExtra("title", type == 9 ? null : target);
            intent.putExtra("from", PageType.Post.getId());
            intent.putExtra("editType", type);
            if (PostTypes.hasFlag2(type)) {
                intent.putExtra("receiver", receiverId);
            }
            MoPttActivity.onSaveExtras(intent.getExtras(), getClass().getSimpleName(), "NavigateToPostEdit");
            if(type == 9) {
                launchGuarded(editLauncher, intent, 4093);
            }else {
                launchGuarded(replyLauncher, intent,4093);
            }
        }
    }

    /**
     * Ids 12 to 15 are added only when busy is false and the client is not in mix mode; 13 also
     * needs non-mail and AID support. Unless in mail mode, a report group, id 18, carries entries
     * 23 and 24.
     */
    @Override
    protected void addContextMenuItems(ArrayList items) {
        super.addContextMenuItems(items);
        boolean busy = getCurrentClient().isReady();
        boolean mixMode = (getCurrentClient() instanceof MixModeClient);
        if(!busy && !mixMode) {
            String replyText = plainTextMode ? "關燈" : "開燈";
            items.add(new MenuNode(12, replyText));  // 關燈功能
            if (!mailMode && PttClient.supportsAid(getCurrentClient().getPageCount())){
                items.add(new MenuNode(13, "複製文章代碼(AID)"));
            }
            String title = (App.getInstance().getPreferences().isEnableCommentContextMenu() ? "停用" : "啟用")+"推文長按功能選單";
            items.add(new MenuNode(15, title));
            title = (App.getInstance().getPreferences().isEnableCopyPostContent() ? "停用" : "啟用")+"選取文字功能";
            items.add(new MenuNode(14, title));
        }
        if(!mailMode) {
            MenuNode[] rejectNodes = new MenuNode[] {
                    new MenuNode(23, "檢舉文章作者"),
                    new MenuNode(24, "檢舉文章內容")
            };
            items.add(new MenuNode(18, "檢舉不當內容", rejectNodes));
        }
    }

    public void onFormatAction() {

    }

    /**
     * Returns null after onDestroy, because attachHandler is cleared there.
     */
    @Override
    protected PhotoPicker getPermissionHandler() {
        return attachHandler;
    }

    /**
     * pushing is true from pushPost until its result or error; pushed is set once a push succeeds.
     */
    boolean pushed, pushing;
    CommentVoteType pushType;
    /**
     * False for non-web types whose author ends in "."; it hides the reply-to-author's-mailbox
     * item.
     */
    private boolean canReply = true;
    /**
     * Saved and restored with the instance state so that a temporary unlock survives recreation.
     */
    private boolean orientationChangeTemp = false;
}
