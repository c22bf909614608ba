/*
 * Shows one board's post list, a mailbox or a hot-post feed fetched from a service, and lets the
 * user page through, open, search, delete and mark entries. onCreate reads the intent extras and
 * wires the views. The onPageReady hook then clears the list and calls loadBoardData, which moves
 * the session onto the board or mail page on a background ContextWorker. Its result reaches
 * loadPosts through clearEmptyState, and scrolling to the far end calls loadPosts again for the
 * next page. The loadingPosts, refreshing, leaving and loadBlocked flags gate every background
 * task, and currentTask holds the running worker so it can be interrupted or cancelled. Search and
 * same-title subclasses reuse this class, and getClass checks decide which paths they take.
 */
package mong.moptt;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import binding.PostListBinding;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.Subscribe;

import io.realm.kotlin.types.RealmInstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import timber.log.Timber;

import mong.moptt.ad.AdContentUrls;
import mong.moptt.ad.PostScreen;
import mong.moptt.chat.MoChatChannelStates;
import mong.moptt.chat.SharedRealmHolder;
import mong.moptt.chat.TalkActivity;
import mong.moptt.extensions.RunWithLockKt;
import mong.moptt.extensions.TimedLock;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardListPageState;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.HotPost;
import mong.moptt.ptt.PageState;
import mong.moptt.ptt.PageType;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostListPageState;
import mong.moptt.ptt.PostSearchType;
import mong.moptt.ptt.PostState;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.SameTitlePostListPageState;
import mong.moptt.ptt.SearchPostListPageState;
import mong.moptt.ptt.UserInfo;
import mong.moptt.service.AppConfig;
import mong.moptt.service.CacheType;
import mong.moptt.service.MoPttService;
import mong.moptt.service.PollManager;
import mong.moptt.service.SessionManager;
import mong.moptt.view.AgeGate;
import mong.moptt.view.AppBar;
import mong.moptt.view.BoardListBox;
import mong.moptt.view.BoardPagerAdapter;
import mong.moptt.view.PostListView;
import mong.moptt.view.PostSearchDialog;
import mong.moptt.view.PostSearchFragment;

import org.greenrobot.eventbus.ThreadMode;

import app.ptt.ReadPostStore;

import support.RealmInstantMapper;

import app.ansi.AppLog;
import app.ansi.ArgHolder;
import app.ansi.AsyncWorker;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.ForwardConfirmListener;
import app.ansi.IndexedCollection;
import app.ansi.Result;
import app.ansi.TextCache;
import app.ansi.ThemeManager;
import app.ansi.ValueHolder;
import app.ansi.WatchTimeoutException;

/**
 * Acts as its own list scroll listener, which triggers paging in onScroll, and its own item click
 * listener, which opens posts through onPostSelected.
 */
public class PostListActivity extends MoPttActivity
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener { // 瀏覽看板用

    /**
     * Shared by every instance of the screen: loadBoardData sets its size to 0 before entering a
     * board, and each loadPosts fetch sets it to 1 and then 3.
     */
    static TextCache pageStats = new TextCache();

    /**
     * Read from the "type" extra and used to choose menus, content types and fetch paths; 34 marks
     * the hot-post feed, as openHotPosts builds it.
     */
    int listType;

    protected TextView titleView;
    TextView boardNameView;
    TextView boardDescriptionView;
    PostListView.PostAdapter postAdapter;
    PostListView postListView;
    protected SwipeRefreshLayout swipeRefresh;

    String boardName;
    String boardDescription;
    /**
     * Stays -1 when the extra is missing or the session is in web mode, and loadBoardData then
     * enters the board by name instead of by id.
     */
    int boardId;
    /**
     * Set once by exitList so that the session page is popped at most once; loadPosts and
     * onRefresh also do nothing once it is set.
     */
    boolean leaving;
    /**
     * Held while post-list pages are fetched; showUpdatingDialog opens a post through runWithLock
     * on this lock, so opening waits with a message until a fetch finishes.
     */
    private final TimedLock loadingLock = TimedLock.create();
    /**
     * Taken from the "from" extra; Favorite makes loadBoardData enter the favorites page first,
     * and Hot makes the read-state helpers also update the cached board list.
     */
    PageType pageType = PageType.None;

    /**
     * Non-null only while the inline search panel is attached; setupMenuPopup then builds no menu,
     * and the back button closes the panel before anything else.
     */
    protected PostSearchFragment searchFragment;
    PostSearchDialog searchDialog;

    boolean mailMode;

    /**
     * Grows by 1 for each title search and by 1.5 for other search types; startSearch refuses to
     * go on once it reaches 3. Starting at 0, a title search gives 1, a second search of another
     * type gives 2.5, a third title search is still allowed and gives 3.5, and any later search is
     * refused.
     */
    protected float searchDistance = 0.0f;
    boolean nextPageReady = true;

    /**
     * Stays 0 until markBoardUnread records the highest post ID seen. loadPosts runs its
     * first-page checks only while it is 0, and opening the post with this ID clears the board's
     * unread flag.
     */
    int newestPostId = 0;
    /**
     * False only for a board named "NewBoard", where setupMenuPopup leaves out the new-post
     * button.
     */
    boolean showBoardMenu = true;

    /**
     * When true, it stops loadPosts, loadBoardData and scroll paging all at once.
     */
    protected boolean loadBlocked = false;

    Post selectedPost = null;
    /**
     * Paging from onScroll waits until this is true, and an empty first page shows the empty
     * message only while it is still false.
     */
    boolean hasLoadedPosts = false;
    /**
     * Set by loadBoardData when listType is 2 and kept across recreation; it turns on the board
     * unread-flag bookkeeping and new-post notification saving.
     */
    boolean needCheckReadState = false;
    /**
     * True while the "no items" message is visible; setupMenuPopup then hides search and the
     * mark-all items, and onScroll does not page.
     */
    boolean emptyShown = false;

    /**
     * Receives the worker's error and its value cast to Post[] at the end of each loadPosts
     * result, after the loading flags have been reset.
     */
    public interface PostsLoadedCallback {
        void onPostsLoaded(Exception e, Post[] posts);
    }

    /**
     * Unblocks touch and removes the inline loading row; each loadPosts result calls it first, and
     * so does showEmptyState.
     */
    public void hideLoading() {
        setTouchBlocked(false);
        postAdapter.setLoading(false);
    }

    /**
     * Search word and type are kept here while the inline panel is closed, passed back into a new
     * panel, and saved in the instance state.
     */
    private String searchKeyword = "";
    private PostSearchType searchType= PostSearchType.Title;

    private final String searchFragmentTag = "TAG_FRAGMENT_SEARCH";
    private final String nextPageKey = "NEXTPAGE";
    /**
     * Paging cursor for the hot-post feed. It is reset to initPage by onPageReady and by
     * pull-to-refresh, and replaced by each response's nextPage; a null cursor makes loadPosts
     * stop fetching.
     */
    protected com.google.gson.JsonElement nextPage = MoPttService.HotPostApiResult.initPage;

    /**
     * Handle returned by observeBoard in onResume; onPause cancels it and sets it back to null.
     */
    private Object chatStates;
    private BadgeDrawable chatBadge = null;
    /**
     * Set when an edit screen asks for a reload while the session is disconnected; onCompleted
     * consumes it once the session reports completion.
     */
    boolean pendingReload = false;

    @Override
    protected String getScreenName() {
        return ListTypes.listTagName(listType);
    }

    /**
     * The panel path checks the panel's own word, but closeSearchFragment copies that word and
     * type into searchKeyword and searchType, so it must run before startSearch reads those
     * fields. The dialog path reads the keyword straight from the dialog and dismisses it after
     * the search screen starts.
     */
    private void submitSearch() {
        if(searchFragment != null) {
            if (searchFragment.getSearchWord().trim().isEmpty()) {
                DialogHelper.showMessage(this, "你還沒有輸入搜尋條件喔！", "唉呀！", 1);
                return;
            }

            closeSearchFragment();
            startSearch(searchKeyword, searchType);
        }
        else {
            if (getSearchDialog().getKeyword().trim().isEmpty()) {
                DialogHelper.showMessage(this, "你還沒有輸入搜尋條件喔！", "唉呀！", 1);
                return;
            }
            startSearch(getSearchDialog().getKeyword(), getSearchDialog().searchType);
            getSearchDialog().dismiss();
        }
    }

    @Override
    public void onItemClick2(View v, int menuItemId) {
        switch (menuItemId) {
            case 0: newPost(); break;
            // Mail lists always search through the dialog. Post lists attach the inline panel on
            // the first tap and submit on the second; the menu is rebuilt because setupMenuPopup
            // builds nothing while the panel exists.
            case 1:
                if(ListTypes.isMailList(listType)){
                    getSearchDialog().show();
                    break;
                }
                if (searchFragment== null){
                    View searchView = findViewById(R.id.searchView);
                    searchFragment = PostSearchFragment.newInstance(
                            boardName,
                            searchType,
                            searchKeyword,
                            searchDistance < 1,
                            listType);
                    searchFragment.listener = new ForwardConfirmListener() {
                        @Override
                        public void onConfirm(Object arg) {
                            submitSearch();
                        }
                    };
                    getFragmentManager()
                            .beginTransaction()
                            .add(searchView.getId(), searchFragment,searchFragmentTag)
                            .commit();
                    rebuildMenuPopup();
                    refreshMenu();
                } else{
                    submitSearch();
                }
                break;
            case 2: onRefresh(); break;
            case 3: markAllRead(false); break;
            case 4: markAllRead(true); break;
            case 5: openMarrow(); break;
            case 6: queryPostRestrictions(); break;
            case 7: showAidDialog(); break;
            // Unhides the poll types that setupMenuPopup checks for item 8, then reloads the board
            // so the poll shows.
            case 8:
                if (PollManager.getInstance().isVisible(3, null)) {
                    PollManager.getInstance().setHidden(3, null, false);
                }
                PollManager.getInstance().setHidden(2, boardName, false);
                onRefresh();
                break;
            case 9:
                openHotPostsSource();
                break;
        }
    }

    private void openMarrow() {
        startActivity(MarrowActivity.createIntent(this, boardName));
    }

    /**
     * Opens the editor with editType 6 in mail mode and 5 otherwise; its result comes back through
     * activityLauncher to onEditResult.
     */
    private void newPost() {
        if (!checkAccountVerified(true)) {
            return;
        }

        Intent mIntent = new Intent(this, PostEditActivity.class);
        mIntent.putExtra("editType", mailMode ? 6 : 5);
        launchGuarded(activityLauncher, mIntent, 4081);
    }

    /**
     * Entry point for the first page after a board is entered: it hides the empty message and
     * restores the menu items only if the message was shown, and it always calls loadPosts with no
     * options.
     */
    void clearEmptyState() {
        if (emptyShown) {
            emptyShown = false;
            rebuildMenuPopup();
            refreshMenu();
            findViewById(R.id.emptyMessageView).setVisibility(View.GONE);
        }
        loadPosts(null, null);
    }

    /**
     * Returns early when the message is already up, so repeated empty results do not rebuild the
     * menu again.
     */
    void showEmptyState() {
        if (emptyShown) {
            return;
        }

        emptyShown = true;
        rebuildMenuPopup();
        refreshMenu();
        hideLoading();
        TextView emptyMessage = findViewById(R.id.emptyMessageView);
        emptyMessage.setText("沒有任何" + getItemLabel());
        emptyMessage.setVisibility(View.VISIBLE);
    }

    /**
     * The result of the content screen returns through onActivityResult with request code 4081,
     * where subclasses pass its finish and reload flags further up.
     */
    private void openPostContent(Post post) {
        Intent mIntent = new Intent(this, PostContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        bundle.putString("post", post.toJson());
        bundle.putBoolean("allowEdit", ListTypes.isPostList(listType));
        // Content type passed on: 2 for mail, 29 for the hot list (34), 5 in web (guest) mode, 1
        // otherwise.
        final int type;
        if (ListTypes.isMailList(listType)) {
            type = 2;
        } else if(listType == 34) {
            type = 29;
        } else {
            type = getPttController().getForeground() ? 5 : 1;
        }
        bundle.putInt("type",type);
        if(mailMode) {
            bundle.putBoolean("mail", true);
        }

        mIntent.putExtras(bundle);
        startActivityForResult(mIntent, 4081);
    }

    private void onSearchConfirmed(Object state) {
        submitSearch();
    }

    /**
     * Keeps the current searchDistance unchanged and uses list type 12 for mail and 10 otherwise.
     */
    private void startSameTitleList(int sameTitleId) {
        Intent mIntent = buildSameTitleIntent(
                PostListActivity.this,
                boardName,
                sameTitleId,
                searchDistance,
                ListTypes.isMailList(listType) ? 12 : 10);
        startActivityForResult(mIntent, 4081);
    }

    /**
     * Every field is reset first, so a bundle without "board" leaves the screen with empty
     * defaults. Mail mode, distance, page type and description are only read when a board is
     * given, and the board id only outside web mode.
     */
    protected void readIntentArgs(Bundle b){
        boardId = -1;
        boardDescription = "";
        boardName = "";
        mailMode = false;
        pageType = PageType.None;
        searchDistance = 0.0f;
        listType = b.getInt("type");
        String bname = b.getString("board");
        if (bname == null) {
            return;
        }
        boardName = bname;
        mailMode = ListTypes.isMailList(listType);
        searchDistance = b.getFloat("sd", 0.0f);
        int from = b.getInt("from", -1);
        if (from != -1) {
            pageType = PageType.valueOf(from);
        }
        if (!getSessionState().isWebMode()) {
            boardId = b.getInt("bid", -1);
        }
        String tmp = b.getString("des");
        if (tmp != null) {
            boardDescription = tmp;
        }
    }

    String getItemLabel() {
        return mailMode ? "信件" : "文章";
    }

    private void openHotPostsSource() {
        startActivityForResult(
                new Intent(this, HotPostsSourceBoardListActivity.class),
                4081
        );
    }

    /**
     * isLoadingBlocked shows its own toast while a load runs. A retryable result is dropped
     * without a message, a success opens the user info screen, and any other error goes to
     * onRestoreError.
     */
    private void queryAuthorInfo(Post post) {
        if (isLoadingBlocked()) {
            return;
        }
        if(!getSessionState().getAccountStatus().verified){
            DialogHelper.showMessage(this,"你的PTT帳號尚未通過認證，無法使用這項功能哦！","哎唷！", 1);
            return;
        }

        showProgress("請稍候...");

        final int postId = post.ID;
        currentTask = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                EmailVerifyPage session = (EmailVerifyPage) getSession();
                UserInfo userInfo = session.fetchAuthorInfo(boardName, postId);
                holder.setValue(userInfo);
            }

            @Override
            protected void onResult(Result result) {
                currentTask = null;
                dismissProgress();
                if(result.isRetryable()){
                    return;
                }
                if(result.getError() == null){
                    UserInfo info = (UserInfo)result.getValue();
                    UserInfoActivity.start(PostListActivity.this, info, "查詢作者資訊");
                }
                else{
                    onRestoreError(result.getError());
                }
            }
        };
        currentTask.execute2();
    }

    /**
     * The session returns null when restrictions are not offered, which shows a fixed notice; an
     * empty array shows a single "no restrictions" line. Otherwise each entry goes on its own line
     * and the trailing newline is trimmed, so ["a","b"] is shown as "a\nb".
     */
    private void queryPostRestrictions() {
        if (isLoadingBlocked()) {
            return;
        }

        showProgress("請稍候...");
        currentTask = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                EmailVerifyPage session = (EmailVerifyPage) getSession();
                String[] restrictions = session.fetchPostRestrictions(boardName);
                holder.setValue(restrictions);
            }

            @Override
            protected void onResult(Result result) {
                currentTask = null;
                dismissProgress();
                if(result.isRetryable()){
                    return;
                }
                if (result.getError() == null) {
                    String[] restrictions = (String[])result.getValue();
                    if (restrictions == null) {
                        rebuildMenuPopup();
                        DialogHelper.showMessage(PostListActivity.this,
                                "PTT 新版介面已不提供看板發文推文限制，發文時若未達限制，PTT 會另外提示。",
                                boardName + "發文推文限制", 1);
                        return;
                    }
                    StringBuilder builder = new StringBuilder();
                    if (restrictions.length > 0) {
                        for (String item : restrictions) {
                            builder.append(item + "\n");
                        }
                    } else {
                        builder.append("本看板無特別限制");
                    }
                    DialogHelper.showMessage(PostListActivity.this,
                            builder.toString().trim(),
                            boardName + "發文推文限制", 1);
                } else {
                    onRestoreError(result.getError());
                }
            }
        };
        currentTask.execute2();
    }

    /**
     * Builds the extras that readIntentArgs expects, with "from" set to the post-list page and
     * "sametitle" carrying the post ID to match, and hands them to onSaveExtras before returning.
     */
    public static Intent buildSameTitleIntent(
            Context context, String boardName, int sameTitleId, float searchDistance, int listType) {
        Bundle b = new Bundle();
        b.putString("board", boardName);
        b.putInt("from", PageType.PostList.getId());
        b.putInt("sametitle", sameTitleId);
        b.putFloat("sd", searchDistance);
        b.putInt("type", listType);
        Intent intent = new Intent();
        intent.setClass(context, SameTitlePostListActivity.class);
        intent.putExtras(b);
        onSaveExtras(intent.getExtras(), "PostListActivity", "BuildIntent");
        return intent;
    }

    /**
     * For the Hot, Recent and AllBoardSearch page types, "bid" is forced to -1, so the opened list
     * enters the board by name rather than by an id taken from another list.
     */
    public static Intent buildPostListIntent(
            Context context, String boardName, PageType pageType, int boardId,
            String boardDescription, int listType) {
        Bundle b = new Bundle();
        b.putString("board", boardName);
        b.putInt("bid", (pageType == PageType.Hot || pageType == PageType.Recent || pageType == PageType.AllBoardSearch) ? -1 : boardId);
        b.putInt("from", pageType.getId());
        b.putString("des", boardDescription);
        b.putInt("type", listType);
        Intent intent = new Intent();
        intent.setClass(context, PostListActivity.class);
        intent.putExtras(b);
        onSaveExtras(intent.getExtras(), "PostListActivity", "BuildIntent");
        return intent;
    }

    /**
     * Opens the hot-post feed as list type 34 with no board id, no description and page type None.
     */
    public static void openHotPosts(Activity activity) {
        Intent intent = buildPostListIntent(activity, "熱門文章", PageType.None, -1, "", 34);
        activity.startActivity(intent);
    }

    /**
     * createDialog places the inflated layout in viewHolder, and that view is where the text field
     * is found. The keyboard is forced open so the code can be typed at once.
     */
    private void showAidDialog() {
        ValueHolder viewHolder = new ValueHolder(null);
        AlertDialog.Builder builder = ThemeManager.getInstance().createDialog(this, R.layout.edit_text_aid, viewHolder);
        EditText aidEditText = ((View) viewHolder.value).findViewById(R.id.aidEditText);

        builder.setTitle("輸入文章代碼(AID)")
                .setPositiveButton("確定", (dialog, which) -> onAidInputConfirmed(aidEditText, dialog, which));
        Window window = builder.show().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Empty input closes the dialog without searching.
     */
    private void onAidInputConfirmed(EditText aidEditText, DialogInterface dialog, int which) {
        String aid = aidEditText.getText().toString();
        if (aid.length() > 0) {
            searchByAid(aid);
        }
    }

    /**
     * compute stores either the session's error string or the found Post in the same holder, and
     * onResult tells them apart with instanceof: a String is shown as a message, anything else is
     * opened as a post.
     */
    private void searchByAid(String aid) {
        showProgress("搜尋中，請稍候...");

        new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                ValueHolder errorHolder = new ValueHolder();
                EmailVerifyPage session = (EmailVerifyPage) getSession();
                final Post post = session.findPostByAid(aid, errorHolder);
                if (errorHolder.value != null) {
                    holder.setValue(errorHolder.value);
                    return;
                }
                holder.setValue(post);
            }

            @Override
            protected void onResult(Result result) {
                dismissProgress();
                if(result.isRetryable()) {
                    return;
                }
                if (result.getError() == null) {
                    final Object value = result.getValue();
                    if (value instanceof String) {
                        DialogHelper.showMessage(PostListActivity.this, (String)value, "哎唷！", 1);
                        return;
                    }
                    Post foundPost = (Post)value;
                    openPostContent(foundPost);
                } else {
                    onRestoreError(result.getError());
                }
            }
        }.execute2();
    }

    /**
     * Checks verification per board through the session; the message is optional so callers can
     * test quietly.
     */
    public boolean checkAccountVerified(boolean showMessage) {
        if(!getSessionState().isAccountVerified(boardName))
        {
            if (showMessage) {
                DialogHelper.showMessage(this,
                        "你的PTT帳號尚未通過認證，請先填寫註冊單哦！如果你已填寫，請靜候站長完成認證！",
                        "哎唷！", 1);
            }
            return false;
        }
        return true;
    }

    protected int getLayoutId() {
        return R.layout.activity_post_list;
    }

    /**
     * Hook called once, with the first non-empty page, while newestPostId is still 0; it does
     * nothing here.
     */
    protected void onFirstPostsLoaded(Post[] posts) {

    }

    /**
     * Clears the adapter and re-enters the board, so the first page is fetched again through
     * loadBoardData and clearEmptyState.
     */
    protected void reloadList() {
        resetPostList();
        loadBoardData();
    }

    /**
     * Always asks for confirmation; deletePost calls itself again with confirmation off once the
     * user agrees.
     */
    protected void confirmDelete(int position, boolean removeMode) {
        deletePost(position, removeMode, true);
    }

    /**
     * The exact-class check keeps chat off in every subclass, even for boards listed in the
     * channel config.
     */
    boolean isChatEnabled() {
        return this.getClass() == PostListActivity.class && isInMochatChannels();
    }

    /**
     * Matches the board name exactly against a comma-separated remote config value with no
     * trimming; the value "A,B" matches board "B", but "A, B" yields " B" and does not.
     */
    boolean isInMochatChannels() {
        String name = boardName;
        String mochatChannelNames =
                FirebaseRemoteConfig.getInstance().getString("mochat_channels");
        List<String> mochatChannels = Arrays.asList(mochatChannelNames.split(","));
        boolean result = mochatChannels.contains(name);
        return result;
    }

    /**
     * Window format and gesture setup come before super.onCreate. A screen already finishing
     * returns at once, and missing extras throw. readIntentArgs must run before anything that
     * reads boardName or listType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        setGestureEnabled(true);
        super.onCreate(savedInstanceState);
        if (isFinishing()) return; // a malformed link from outside closes the screen at once
        Bundle b = getIntent().getExtras();
        java.util.Objects.requireNonNull(b);
        readIntentArgs(b);
        showBoardMenu = !boardName.equals("NewBoard");

        setSkipWindowFitting(true);

        setContentView(getLayoutId());
        PostListBinding binding = DataBindingUtil.bind(getContentView());
        binding.setActivity(this);

        titleView = findViewById(R.id.title_view);
        boardNameView = findViewById(R.id.board_name);
        boardDescriptionView = findViewById(R.id.board_desc);

        postListView = findViewById(R.id.content);
        swipeRefresh = findViewById(R.id.swipe_container);

        // The list stacks from the bottom unless the user prefers reversed order; the hot-post
        // feed always lists from the top.
        boolean preferStackFromBottom = !App.getInstance().getPreferences().isReversePostsOrder();
        boolean isHotList = listType == 34;
        postListView.updateStackFromBottom(preferStackFromBottom && !isHotList);

        postAdapter = postListView.getAdapter();
        postAdapter.showAll = App.getInstance().getPreferences().isShowBottomMost();
        postAdapter.setListType(listType);

        postListView.setOnScrollListener(this);
        postListView.setOnItemClickListener(this);
        postListView.setMoreAvailable(mailMode);
        postListView.setBoardName(boardName);

        titleView.setText(boardName);
        boardNameView.setText(boardName);
        if (!TextUtils.isEmpty(boardDescription)) {
            boardDescriptionView.setText(boardDescription);
        } else {
            boardDescriptionView.setText("");
            boardDescriptionView.setVisibility(View.GONE);
        }

        // The chat button and its hidden badge exist only when chat is enabled; onChannelActivity
        // later makes the badge visible.
        if (isChatEnabled()) {
            View menuButton = binding.menuButton;
            menuButton.setVisibility(View.VISIBLE);
            chatBadge = BadgeDrawable.create(this);
            chatBadge.setVisible(false);
            // The badge can only be attached once the button has been laid out
            menuButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    BadgeUtils.attachBadgeDrawable(chatBadge, menuButton);
                    menuButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Registers for poll visibility events handled by onPollVisibilityOptionChanged; onDestroy
        // unregisters.
        EventBusWrapper.getInstance().register(this);

        if(ListTypes.isPostList(listType)) {
            // The map is built and filled here but not passed on in this method.
            Map<String, Object> postListFlow = new HashMap<>();
            postListFlow.put("board", boardName);
        }

        // Pull-to-refresh works only on post-like lists that list from the top, that is with
        // reversed order on or for the hot-post feed.
        swipeRefresh.setEnabled(false);
        if(ListTypes.isPostLike(listType) && (!preferStackFromBottom || isHotList)) {
            swipeRefresh.setEnabled(true);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    PostListActivity.this.onRefresh();
                }
            });
        }
    }

    @Override
    protected boolean setupMenuPopup(AppBar appBar, View menu) {
        if (searchFragment != null) {
            return false;
        }

        boolean webMode = getSessionState().isWebMode();
        boolean hotPostList = listType == 34;

        if (!webMode && !hotPostList && showBoardMenu) {
            if(mailMode) {
                appBar.addIconButton(0,R.drawable.ic_post_new, "寄信");
            }else {
                appBar.addIconButton(0,R.drawable.ic_post_new, "發表文章");
            }
        }
        if(!mailMode) {
            appBar.addIconButton(2, R.drawable.ic_autorenew, "重新整理");
        }
        if (listType != 34 && !emptyShown) {
            appBar.addIconButton(1, R.drawable.ic_search, "搜尋");
        }
        if (!webMode && !hotPostList && !emptyShown) {
            appBar.addMenuItem(4, "全部設為已讀");
            appBar.addMenuItem(3, "全部設為未讀");
        }

        if(!mailMode && !getSessionState().isWebMode() && !hotPostList) {
            appBar.addMenuItem(5, "精華區");
        }

        if(!getSessionState().isWebMode() && !hotPostList && !mailMode && !getSessionState().hidesPostRestrictions()) {
            appBar.addMenuItem(6, "查詢看板發文推文限制");
        }

        if(!webMode && !hotPostList && !mailMode && getSessionState().supportsAidSearch()) {
            appBar.addMenuItem(7, "以文章代碼(AID)搜尋");
        }

        if (!hotPostList && !mailMode &&
            SessionManager.getInstance().isSessionOfType(CacheType.Poll) &&
            (
                PollManager.getInstance().isVisible(3, null) ||
                PollManager.getInstance().isVisible(2, boardName)
            )
        ) {
            appBar.addMenuItem(8, "顯示鄉民開票");
        }

        if (hotPostList) {
            appBar.addIconButton(
                    9,
                    R.drawable.ic_edit,
                    "編輯看板"
            );
        }

        return true;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
        if (pendingReload) {
            pendingReload = false;
            resetInitialized();
            onFirstInit();
        }
    }

    @Override
    protected void onLayoutRefresh() {
        super.onLayoutRefresh();
        LinearLayout headerLayout = findViewById(R.id.post_list_header);
        headerLayout.setOrientation(isPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size));
    }

    @Override
    protected void onPageReady() {
        nextPage = MoPttService.HotPostApiResult.initPage;
        if (!swipeRefresh.isRefreshing()) {
            resetPostList();
        }

        if(ListTypes.isPostList(listType) && (listType != 34) && SessionManager.getInstance().isSessionOfType(CacheType.Poll)) {
            postListView.setPollId(boardName);
        }

        // The ad placement gets a board page address only when site type is 1, the list type is 2
        // and the board is not marked adult; otherwise it is cleared.
        if (getSessionState().getSiteType() == 1 && listType == 2 &&
            !AppConfig.getInstance().isAdultBoard(boardName)) {
            AdContentUrls.setPlacementUrl(
                    PostScreen.PostList,
                    "https://www.ptt.cc/bbs/" + boardName + "/index.html");
        } else {
            AdContentUrls.setPlacementUrl(PostScreen.PostList, null);
        }

        // In web mode, boards flagged by AppConfig get the adult notice and an age check first;
        // accepting loads the board and declining leaves the screen.
        if (getSessionState().isWebMode()) {
            if (AppConfig.getInstance().isBoard18x(boardName)) {
                appendAdultNotice();
                AgeGate.checkAge(this, new AgeGate.AgeGateCallback() {
                    @Override
                    public void onConfirm() {
                        loadBoardData();
                    }

                    @Override
                    public void onDecline() {
                        exitList();
                    }
                });
                return;
            }
        }
        loadBoardData();
    }

    /**
     * The contains check keeps the notice from being appended twice when onPageReady runs again
     * after a refresh.
     */
    protected void appendAdultNotice() {
        String description = boardDescriptionView.getText().toString();
        final String adultNotice =
                " - 本看板內容已依電腦網路內容分級處理辦法規定處理。此區域為限制級，未滿十八歲者不得瀏覽。";
        if (!description.contains(adultNotice)) {
            description += adultNotice;
            boardDescriptionView.setText(description);
            boardDescriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The session page is popped only when its page state class matches this activity's own class
     * (board list, search list or same-title list), so the screen never pops a page it does not
     * own. finish runs every time, even on a repeated call.
     */
    protected void exitList() {
        if(!leaving) {
            leaving = true;
            PageState pageState = getSessionState().getCurrentPage();
            if ((getSessionState().getCurrentPageType() == PageType.PostList || getSessionState().getCurrentPageType() == PageType.MailList) &&
                    ((pageState.getClass() == PostListPageState.class && getClass() == PostListActivity.class)
                            || (pageState.getClass() == SearchPostListPageState.class && getClass() == SearchPostListActivity.class)
                            || (pageState.getClass() == SameTitlePostListPageState.class && getClass() == SameTitlePostListActivity.class))) {
                getSessionState().goBack();
            }
        }
        finish();

    }

    /**
     * While a load is running the request is ignored and any spinner is stopped. Otherwise the
     * session leaves the board and onPageReady enters it again from scratch.
     */
    public void onRefresh() {
        if(loadingPosts || refreshing || leaving) {
            if(swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }

        selectedPost = null;
        getSessionState().goBack();
        onPageReady();
    }

    /**
     * Acts only in subclasses: it leaves a search or same-title page in the session, then finishes
     * with the given result code.
     */
    protected void finishWithResult(int resultCode) {
        if (this.getClass() != PostListActivity.class) {
            if (getSessionState().getCurrentPage() instanceof SearchPostListPageState
                    || getSessionState().getCurrentPage() instanceof SameTitlePostListPageState) {
                getSessionState().exitCurrentPage();
            }
            getActivityResultHelper().setResultCode(resultCode);
            finish();
        }
    }

    /**
     * Created on first use and configured for the session's site type and list type; its confirm
     * action goes through submitSearch.
     */
    public PostSearchDialog getSearchDialog() {
        if(searchDialog == null) {
            searchDialog = new PostSearchDialog(this);
            searchDialog.setSearchMode(getSessionState().getSiteType());
            searchDialog.updatePushTabVisibility(listType);

            searchDialog.searchListener = arg -> onSearchConfirmed(arg);
        }
        return searchDialog;
    }

    @Override
    public boolean onSearchRequested() {
        getSearchDialog().show();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.getClass() == PostListActivity.class) {
            switch(requestCode) {
                case 4081:
                    handleEditResult(resultCode, data);
                    break;
            }
        } else if (requestCode == 4081) {
            if (data != null) {
                if(data.getBooleanExtra("data_need_finish", false)) {
                    getActivityResultHelper().putExtra("data_need_finish", true);
                }
                if(data.getBooleanExtra("data_need_reload", false)) {
                    getActivityResultHelper().putExtra("data_need_reload", true);
                }
            }
            if (data != null && data.getBooleanExtra("data_need_finish", false)) {
                finishWithResult(resultCode);
            }
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEditResult(result));

    /**
     * Outside mail mode a rating event is tracked before the shared result handling.
     */
    private void onEditResult(ActivityResult result) {
        if (!mailMode){
            AdsInitKt.trackEvent(App.getApp(), RatingTrigger.AfterPost.getValue(), 1000);
        }
        handleEditResult(result.getResultCode(), result.getData());
    }

    /**
     * When connected the screen re-initializes at once; otherwise the reload is deferred until
     * onCompleted.
     */
    private void handleEditResult(int resultCode, Intent data) {
        if (data != null && data.getBooleanExtra("data_need_reload", false)) {
            if (getSessionState().isConnected()) {
                resetInitialized();
                return;
            }
            // Reload once the connection has been restored
            pendingReload = true;
        }
    }

    /**
     * Hides the new-activity badge before opening the board's chat channel.
     */
    public void onChatClicked(View view) {
        if(isInMochatChannels()){
            if (chatBadge != null) {
                chatBadge.setVisible(false);
            }
            MoChatActivity.launchChatWithBoard(this, boardName);
        }
    }

    /**
     * The badge stays hidden when the first unseen activity is three or more days old; a four-day
     * gap gives toDays 4 and no badge. The log prints whole minutes and total seconds, so a
     * 90-second gap logs "1:90". Board push is unregistered in every case.
     */
    private Unit onChannelActivity(MoChatChannelStates channelStates) {
        Timber.i("Got channel [%s] new activities",channelStates.getPttBoardName());
        RealmInstant firstSeenInstant = channelStates.getUserSeenAt();
        if(firstSeenInstant != null) {
            Date firstSeenAt = RealmInstantMapper.INSTANCE.toDate(firstSeenInstant);
            Date currentDate = new Date();
            long diffInMillies = currentDate.getTime() - firstSeenAt.getTime();
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            Timber.i("Since the first time seen new activity: %d:%d",
                    timeUnit.toMinutes(diffInMillies),timeUnit.toSeconds(diffInMillies));
            if (timeUnit.toDays(diffInMillies) >= 3) {
                Timber.d("It's a stale new activity, do not show the badge");
            } else {
                chatBadge.setVisible(true);
                channelStates.updateSeenIfNeeded();
            }
        } else {
            chatBadge.setVisible(true);
            channelStates.updateSeenIfNeeded();
        }

        MoChatChannelStates.unregisterBoardPush(this, boardName);

        return null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        getIntent().removeExtra("post");

        needCheckReadState = savedInstanceState.getBoolean("needCheckReadState", false);

        final boolean isChatActive = savedInstanceState.getBoolean("chatEnable", false);

        searchKeyword = savedInstanceState.getString(PostSearchFragment.PARAM_SEARCH_WORD, "");
        searchType = PostSearchType.valueOf(savedInstanceState.getInt(PostSearchFragment.PARAM_SEARCH_TYPE, PostSearchType.Title.ordinal()));

        Fragment fragment = getFragmentManager().findFragmentByTag(searchFragmentTag);
        if(fragment != null){
            searchFragment = (PostSearchFragment)fragment;
            searchFragment.listener = new ForwardConfirmListener() {
                @Override
                public void onConfirm(Object arg) {
                    submitSearch();
                }
            };
            rebuildMenuPopup();
            refreshMenu();
        }
        if (isChatActive) {
            findViewById(R.id.menu_chat_button).setVisibility(View.VISIBLE);
        }

        Post[] posts = postAdapter.getPosts();
        hasLoadedPosts = posts.length > 0;
        for (Post post : posts) {
            if (post.Selected) {
                selectedPost = post;
                break;
            }
        }
        String nextPageString = savedInstanceState.getString(nextPageKey);
        if(nextPageString != null) {
            nextPage = com.google.gson.JsonParser.parseString(nextPageString).getAsJsonObject();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("needCheckReadState", needCheckReadState);
        outState.putBoolean("chatEnable", findViewById(R.id.menu_chat_button).getVisibility() == View.VISIBLE);
        outState.putString(PostSearchFragment.PARAM_SEARCH_WORD,searchKeyword);
        outState.putInt(PostSearchFragment.PARAM_SEARCH_TYPE,searchType.ordinal());

        if(nextPage != null) {
            outState.putString(nextPageKey, nextPage.toString());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Paging starts only after a first page, and never during a load, while empty or while
     * blocked. When stacked from the bottom it starts near the top: with 10 rows visible, a first
     * index of 8 loads and 15 does not. When listing from the top it starts at the end: with 50
     * rows and 10 visible, a first index of 40 loads and 39 does not.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(totalItemCount == 0 ||
                loadingPosts || !hasLoadedPosts || emptyShown || loadBlocked) {
            return;
        }
        if (postListView.isStackFromBottom()) {
            if (firstVisibleItem > visibleItemCount) {
                return;
            }
        } else {
            if (firstVisibleItem < totalItemCount - visibleItemCount) {
                return;
            }
        }
        loadPosts(null, null);
    }

    /**
     * Set while loadPosts or markAllRead runs; the refreshing flag covers loadBoardData. Both are
     * checked by isLoadingBlocked and cancelPendingTask.
     */
    boolean loadingPosts = false;
    protected boolean refreshing = false;
    /**
     * Holds the latest stored worker and is cleared in its onResult; back press cancels it and
     * post selection interrupts its session.
     */
    protected ContextWorker currentTask = null;

    protected void resetPostList() {
        postListView.clear();
        hasLoadedPosts = false;
    }

    /**
     * Outside the hot feed, the session must already be on a post-list page. Outside web mode, a
     * page whose MinPostID is 1 ends paging. In web mode, plain lists stop at page 1 and search
     * lists stop at their last page.
     */
    protected void loadPosts(PostListFetchOptions fetchOptions, PostsLoadedCallback callback) {
        if(loadingPosts || refreshing || loadBlocked || leaving || paused) {
            return;
        }
        if(listType == 34) {
            if (nextPage == null) {
                return;
            }
        }else{
            boolean webMode = getSessionState().isWebMode();
            PageState pageState = getSessionState().getCurrentPage();
            if (!(pageState instanceof PostListPageState)) {
                AppLog.warn(toString(), "Has not entered board, can not load posts");
                return;
            }
            PostListPageState pageContext = (PostListPageState)pageState;
            if (!webMode && (pageContext.MinPostID == 1)) {
                return;
            }
            if (webMode) {
                if (!(pageContext instanceof SearchPostListPageState)
                        && pageContext.currentPage == 1
                        || (pageContext instanceof SearchPostListPageState)
                        && (pageContext.currentPage == pageContext.totalPages)) {
                    return;
                }
            }
        }

        final Runnable cancelCallback = () -> onLoadCancelled();
        loadingPosts = true;
        AppLog.info(logTag, "Start loading post list...");
        showLoadingMessage();
        currentTask = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException, InterruptedException {

                pageStats.setSize(1);
                pageStats.setSize(3);

                Post[] posts;
                if (listType != 34) {
                    // Holding the lock for the whole fetch makes post opening through runWithLock
                    // wait until the list is consistent.
                    loadingLock.tryLock();
                    try {
                        List<Post> postList = new ArrayList<>();
                        // With a target ID, pages are collected until one is empty or MinPostID
                        // reaches the target, and all of them are returned together. With target
                        // 120, a first page with MinPostID 180 and a second with 100 stops after
                        // the second page. Without options, one page is fetched.
                        while (true) {
                            posts = ((EmailVerifyPage) getSession()).fetchPostList(boardName);
                            if (fetchOptions != null && fetchOptions.getFetchToId() > 0) {
                                postList.addAll(Arrays.asList(posts));
                                PostListPageState pageState = (PostListPageState) ((EmailVerifyPage) getSession()).getCurrentPage();
                                // Stop when there are no more posts or the requested post ID has been reached
                                if (posts.length == 0 || pageState.MinPostID <= fetchOptions.getFetchToId()) {
                                    posts = postList.toArray(new Post[0]);
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    } finally {
                        loadingLock.unlock();
                    }
                } else {
                    // Pull-to-refresh restarts the hot feed from its first page. The response's
                    // cursor replaces nextPage, and a null cursor stops further loads.
                    if (swipeRefresh.isRefreshing()) {
                        nextPage = MoPttService.HotPostApiResult.initPage;
                    }
                    MoPttService.HotPostApiResult apiResult = MoPttService.getInstance().fetchHotPosts(nextPage);
                    posts = apiResult.posts;
                    nextPage = apiResult.nextPage;
                }
                // A cancelled worker marks the result handled and stores no posts.
                if(isCancelled()) {
                    holder.markHandled();
                }
                else{
                    holder.setValue(posts);
                }

            }

            @Override
            protected void onResult(Result result) {
                currentTask = null;
                hideLoading();
                if(result.isRetryable()) {
                    AppLog.debug(toString(), "Loading post list process cancelled");
                    cancelCallback.run();
                }else if(result.getError() == null) {
                    if(result.getValue() instanceof Post[]) {
                        Post[] posts = (Post[])result.getValue();
                        // A visible spinner means this is a pull-to-refresh, whose clearing was
                        // put off in onPageReady, so the old rows are removed only now.
                        final boolean firstLoad = swipeRefresh.isRefreshing();
                        if(firstLoad) {
                            resetPostList();
                        }
                        // Read states are applied before the posts reach the view, so rows show
                        // the right state when first drawn.
                        ReadPostStore.getInstance().applyReadStates(posts, boardName);
                        postListView.setDividerEnabled(true);
                        postListView.setPosts(posts);
                        if (newestPostId == 0 && posts.length > 0) {
                            if (!hasLoadedPosts) {
                                onFirstPostsLoaded(posts);
                                hasLoadedPosts = true;
                            }
                            // markBoardUnread sets newestPostId, so this block normally runs once
                            // per board entry until loadBoardData resets the ID to 0.
                            if (needCheckReadState) {
                                markBoardUnread();
                                saveNewPostsNotification(posts);
                            }
                        }
                        if (posts.length == 0 && !hasLoadedPosts) {
                            showEmptyState();
                        }
                    }
                }else{
                    onRestoreError(result.getError());
                }
                // Both the spinner and the loading flag are reset for every outcome, before the
                // callback runs.
                hideRefresh();
                loadingPosts = false;
                if (callback != null) {
                    callback.onPostsLoaded(result.getError(),(Post[])result.getValue());
                }
            }
        };
        currentTask.execute2();
    }

    /**
     * Post lists other than the hot feed enter the board, through favorites first when opened from
     * there, by id when one is known and by name otherwise; other lists enter the mail page. A
     * retryable result leaves the screen. On success, a post handed in by the intent is opened
     * directly, and only once because the extra is removed; otherwise the first page loads, or the
     * empty message shows if the session is not on a post list.
     */
    protected void loadBoardData() {
        if (refreshing || loadBlocked) {
            return;
        }

        final Runnable cancelCallback = new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                exitList();
            }
        };
        refreshing = true;
        showLoadingMessage();
        currentTask = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                pageStats.setSize(0);
                PttClient session = (EmailVerifyPage) getSession();
                if (ListTypes.isPostList(listType)) {
                    if (listType != 34) {
                        if (pageType == PageType.Favorite) {
                            session.enterPage(PageType.Favorite);
                        }
                        if (boardId != -1) {
                            session.enterBoardById(boardName, boardId);
                        } else {
                            session.enterBoardByName(boardName);
                        }
                    }
                } else {
                    session.enterPage(PageType.MailList);
                }
                if (isCancelled()) {
                    holder.markHandled();
                    return;
                }
                nextPageReady = true;
            }

            @Override
            protected void onResult(Result result) {
                currentTask = null;
                refreshing = false;
                if (result.isRetryable()) {
                    cancelCallback.run();
                    return;
                }
                if (result.getError() == null) {
                    newestPostId = 0;
                    needCheckReadState = listType == 2;
                    Post post = null;
                    String postJson = getIntent().getStringExtra("post");
                    if (postJson != null) {
                        post = Post.parse(postJson);
                    }
                    getIntent().removeExtra("post");
                    if (post == null) {
                        if (!(((EmailVerifyPage) getSession()).getCurrentPage() instanceof PostListPageState)
                                && listType != 34) {
                            showEmptyState();
                            return;
                        }
                        clearEmptyState();
                        return;
                    }
                    openPostContent(post);
                    resetInitialized();
                    return;
                }
                onRestoreError(result.getError());
            }
        };
        currentTask.execute2();
    }

    /**
     * Only boards that already have a notification record are updated, with the freshly loaded
     * posts.
     */
    private void saveNewPostsNotification(final Post[] posts) {
        NewPostsNotification notification = NewPostsNotification.findByBoard(boardName, getSessionState().getSiteType(), true);
        if (notification == null) {
            return;
        }
        AppLog.debug(this.toString(), "UpdateNewPostsNotification()");
        notification.updatePosts(posts);
        notification.save(true);
    }

    protected void hideRefresh() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The inline loading row is skipped while the pull-to-refresh spinner already shows progress.
     */
    protected void showLoadingMessage() {
        if (swipeRefresh.isRefreshing()) {
            return;
        }
        showLoading("載入" + getItemLabel() + "列表...");
    }

    public void showLoading(String message) {
        showLoadingState(message, false);
    }

    /**
     * blockTouch also blocks touch on the screen while the loading row shows.
     */
    public void showLoadingState(String message, boolean blockTouch) {
        setTouchBlocked(blockTouch);
        postAdapter.setLoadingWithText(true, message);
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        if (position != -1) {
            Object item = postAdapter.getItem(position);
            if (item instanceof Post) {
                onPostSelected((Post) item);
            }
        }
    }

    private void onLoadCancelled() {
        loadingPosts = false;
        exitList();
    }

    /**
     * Rows whose author is "-" are ignored and locked posts only show a toast. A running load is
     * interrupted, and the previous selection is marked Read. Opening the newest post clears the
     * board's unread flag, and hot posts record a hit. The post opens through checkUpdating and
     * then the lock.
     */
    private void onPostSelected(Post p) {
        if(p.Author.equals("-")) {
            return;
        }
        if(p.Type == Post.PostType.Lock) {
            Toast.makeText(this, "此文章已被鎖定，無法進入", Toast.LENGTH_SHORT).show();
            return;
        }
        cancelPendingTask();
        p.Selected = true;
        if(selectedPost != p && selectedPost != null) {
            selectedPost.Selected = false;
            selectedPost.State = PostState.Read;
        }
        selectedPost = p;
        if (needCheckReadState && p.ID == newestPostId) {
            clearBoardUnread();
        }
        postAdapter.setSelectedPost(p);
        if (p instanceof HotPost) {
            MoPttService.getInstance().recordHotPostHit((HotPost) p);
        }
        checkUpdating(p, new UpdateCheckCallback() {
            @Override
            public void onResult(Boolean notUpdating) {
                showUpdatingDialog(p, notUpdating);
            }
        });
    }

    /**
     * Opens the post only when the callback passes false, and then under loadingLock with a
     * waiting message.
     */
    private void showUpdatingDialog(Post p, Boolean notUpdating) {
        if (!notUpdating) {
            RunWithLockKt.runWithLock(PostListActivity.this, loadingLock, "文章列表正在更新中，請稍候...",
                    () -> openPostAfterUpdate(p));
        }
    }

    private Unit openPostAfterUpdate(Post post) {
        openPostContent(post);
        return Unit.INSTANCE;
    }

    /**
     * Hook that here reports false at once, so selected posts always go on to open.
     */
    protected void checkUpdating(final Post post, final UpdateCheckCallback callback) {
        callback.onResult(false);
    }

    public interface UpdateCheckCallback {
        void onResult(Boolean result);
    }

    /**
     * Interrupts the running worker's session only while a list load or board entry is in
     * progress.
     */
    private void cancelPendingTask() {
        if(loadingPosts || refreshing) {
            if(currentTask != null) {
                ((PttClient) currentTask.getSession()).interrupt();
            }
        }
    }

    /**
     * Adds 1 for a title search and 1.5 for other types, as traced at searchDistance. The list
     * type is 20 for mail and 18 otherwise, with the web flag added in web mode.
     */
    protected void startSearch(String keyword, PostSearchType searchType) {
        if(searchDistance >= 3) {
            DialogHelper.showMessage(PostListActivity.this, "抱歉，已經達到搜尋條件上限囉！", "唉呀！", 1);
            return;
        }
        Intent mIntent = SearchPostListActivity.createIntent(this,
                    boardName,
                    keyword,
                    searchType,
                    searchDistance + (searchType == PostSearchType.Title ? 1.0f : 1.5f),
                    ListTypes.withWebFlag(mailMode ? 20 : 18, getSessionState().isWebMode()));
        startActivityForResult(mIntent, 4081);
    }

    /**
     * Needs at least two pages on the session stack, because the page below the top one is taken
     * as the parent list. The flag is cleared on the pager's boards, then on the cached hot boards
     * when opened from Hot. Otherwise it is cleared on the parent board list's selected entry, or
     * on the entry whose name matches when no valid selection exists.
     */
    private void clearBoardUnread() {
        IndexedCollection structure = getSessionState().getPageStack();
        if (structure.size() >= 2) {
            PageState parentPage = (PageState) structure.get(structure.size() - 2);
            BoardListBox.pendingBoardName = boardName;
            BoardListBox.pendingBoardFlag = false;
            for(Board board : BoardPagerAdapter.getBoards()) {
                if(board.Name.equals(boardName)) {
                    board.setHasNewPost(false);
                    break;
                }
            }
            if (pageType == PageType.Hot) {
                for(Board board : BoardListActivity.getCachedBoards()) {
                    if(board.Name.equals(boardName)) {
                        board.setHasNewPost(false);
                        break;
                    }
                }
            } else if (parentPage instanceof BoardListPageState) {
                BoardListPageState boardListPage = (BoardListPageState)parentPage;
                if (boardListPage.SelectedIndex != -1 && boardListPage.getBoards().containsKey(boardListPage.SelectedIndex)) {
                    ((Board) boardListPage.getBoards().get(boardListPage.SelectedIndex)).setHasNewPost(false);
                } else {
                    for (Object value : boardListPage.getBoards().values()) {
                        Board board = (Board) value;
                        if (board.Name.equals(boardName)) {
                            board.setHasNewPost(false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the loading flag so paging and other tasks wait. On success it updates the loaded rows
     * in place instead of fetching again, then syncs the board's unread flag when read-state
     * checking is on.
     */
    private void markAllRead(boolean markRead) {
        if (isLoadingBlocked()) return;
        loadingPosts = true;
        showProgress("請稍候...");
        currentTask = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                EmailVerifyPage session = (EmailVerifyPage) getSession();
                session.setAllReadState(markRead);
            }

            @Override
            protected void onResult(Result result) {
                currentTask = null;
                loadingPosts = false;
                dismissProgress();
                if(result.isRetryable()) {
                    return;
                }
                if (result.getError() == null) {
                    for (Post post : postAdapter.getPosts()) {
                        post.State = markRead ? PostState.Read : PostState.NonRead;
                    }
                    postAdapter.notifyDataSetChanged();
                    if (needCheckReadState) {
                        if (markRead) {
                            clearBoardUnread();
                        } else {
                            markBoardUnread();
                        }
                    }
                } else {
                    onRestoreError(result.getError());
                }
            }
        };
        currentTask.execute2();
    }

    private boolean isLoadingBlocked() {
        if (loadingPosts || refreshing) {
            Toast.makeText(this, "正在載入文章列表，請稍候！", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Finds the highest post ID, for example 9 among 5, 9 and 7, and stores it as newestPostId. It
     * needs at least one post, which the loadPosts call site checks, and a parent page on the
     * stack. Only an unread newest post sets the board's new-post flag, in the same places that
     * clearBoardUnread clears it.
     */
    private void markBoardUnread() {
        Post[] posts = postAdapter.getPosts();
        PttClient session = getSessionState();
        Post latestPost = posts[0];
        for (Post post : posts) {
            if (post.ID > latestPost.ID) {
                latestPost = post;
            }
        }
        newestPostId = latestPost.ID;
        if (latestPost.State == PostState.NonRead) {
            PageState parentPage = (PageState)session.getPageStack().get(session.getPageStack().size() - 2);
            BoardListBox.pendingBoardName = boardName;
            BoardListBox.pendingBoardFlag = true;
            for(Board board : BoardPagerAdapter.getBoards()) {
                if(board.Name.equals(boardName)) {
                    board.setHasNewPost(true);
                    break;
                }
            }
            if (pageType == PageType.Hot) {
                for(Board board : BoardListActivity.getCachedBoards()) {
                    if(board.Name.equals(boardName)) {
                        board.setHasNewPost(true);
                        break;
                    }
                }
            } else if (parentPage instanceof BoardListPageState) {
                BoardListPageState boardListPage = (BoardListPageState)parentPage;
                if (boardListPage.SelectedIndex != -1 && boardListPage.getBoards().containsKey(boardListPage.SelectedIndex)) {
                    ((Board) boardListPage.getBoards().get(boardListPage.SelectedIndex)).setHasNewPost(true);
                } else {
                    for (Object value : boardListPage.getBoards().values()) {
                        Board board = (Board) value;
                        if (board.Name.equals(boardName)) {
                            board.setHasNewPost(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseCrashlytics.getInstance().setCustomKey("list_type",
                ListTypes.lookupTypeName(listType));
        postListView.getNativeAdManagerSession().setBoard(boardName);
        postListView.loadAds();

        if (isChatEnabled()) {
            chatStates = MoChatChannelStates.observeBoard(boardName, new Function1<MoChatChannelStates, Unit>() {
                @Override
                public Unit invoke(MoChatChannelStates notNullStates) {
                    return onChannelActivity(notNullStates);
                }
            });
        } else {
            SharedRealmHolder.INSTANCE.close();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        postListView.pause();
        if (chatStates != null) {
            MoChatChannelStates.cancelJob(chatStates);
            chatStates = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (postListView != null) postListView.release();
        EventBusWrapper.getInstance().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPollVisibilityOptionChanged(PollManager.PollVisibilityEvent event) {
        if (event.visibilityType != 3 && event.visibilityType != 2) {
            return;
        }
        rebuildMenuPopup();
        refreshMenu();
    }

    /**
     * Stored when context item 5 is chosen and read by items 6 and 7, which take the post position
     * from it instead of from their own menu info.
     */
    private AdapterView.AdapterContextMenuInfo contextMenuInfo = null;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = super.onContextItemSelected(item);
        if (handled) { // if handled by super, return
            return true;
        } else { // if not handled by super
            if (item.getItemId() == 0) { // same title
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = menuInfo.position;
                Post post = (Post) postAdapter.getItem(position);
                startSameTitleList(post.ID);
                return true;
            } else if (item.getItemId() == 1) { // remove
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = menuInfo.position;
                confirmDelete(position, true);
                return true;
            } else if (item.getItemId() == 2) { // delete
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = menuInfo.position;
                Boolean isEdit = false;
                confirmDelete(position, isEdit);
                return true;
            } else if (item.getItemId() == 3) { // get author info
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = menuInfo.position;
                Post post = (Post) postAdapter.getItem(position);
                queryAuthorInfo(post);
                return true;
            } else if (item.getItemId() == 4) { // send message to author
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = menuInfo.position;
                Post post = (Post) postAdapter.getItem(position);
                startActivity(TalkActivity.createIntent(this, post.Author));
                return true;
            } else if (item.getItemId() == 5) {
                contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            } else if (item.getItemId() == 6 || item.getItemId() == 7) { // Reject article
                Post post = (Post) postAdapter.getItem(contextMenuInfo.position);
                PostActionHelper.rejectArticle(this, boardName, post, item.getItemId() == 6 ? true : false);
                contextMenuInfo = null;
                return true;
            }
        }
        return handled;
    }

    /**
     * Posts whose modifier is "m", in either case, cannot be deleted. With confirmation on, a
     * dialog appears whose confirm button calls this method again with confirmation off. Remove
     * mode and delete mode use different session calls, and a success re-enters the board to
     * reload the list.
     */
    protected void deletePost(final int position, final boolean removeMode, boolean alwaysConfirm) {
        Post post = (Post)postAdapter.getItem(position);
        if(post.Modifier.toLowerCase().equals("m"))
        {
            DialogHelper.showMessage(this, "此文章已被標記無法刪除哦！", "唉呀！", 1);
            return;
        }

        if(alwaysConfirm) {
            String message = "你確定要刪除此" + getItemLabel() + "嗎?";
            // Only search subclasses in mail mode add the warning that pending deletions will all
            // be carried out.
            if(getClass() != PostListActivity.class && mailMode)
            {
                message  += "\n警告: 在搜尋模式下進行刪除會將你之前所有標記為待刪除的信件一併刪除";
            }
            DialogHelper.showDialog(
                    this,
                    message,
                    "唉呀！",
                    3,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int i) {
                            deletePost(position, removeMode, false);
                        }
                    },
                    null);
            return;
        }

        showProgress("請稍候...");
        final boolean deleteFlag = removeMode;
        currentTask = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                EmailVerifyPage session = (EmailVerifyPage) getSession();
                if (deleteFlag) {
                    session.removePostById(post.ID);
                } else {
                    session.deletePostById(post.ID);
                }
            }

            @Override
            protected void onResult(Result result) {
                currentTask = null;
                dismissProgress();
                if(result.isRetryable()){
                    return;
                }
                if(result.getError() == null) {
                    reloadList();
                }else {
                    onRestoreError(result.getError());
                }
            }
        };
        currentTask.execute2();
    }

    @Override
    public void onBackPressed() {
        if(searchFragment != null) {
            closeSearchFragment();
            return;
        }

        EmailVerifyPage session = getSessionState();
        if (session != null && session.getCurrentPageType() == PageType.MailList
                && !(session.getCurrentPage() instanceof SearchPostListPageState)
                && !(session.getCurrentPage() instanceof SameTitlePostListPageState)) {
            PostListPageState state = (PostListPageState) getSessionState().getCurrentPage();
            if (state.MailCapacity != -1 && state.MailCapacity < state.MailCount) {
                if (session.getAccountStatus() != null) {
                    if(!session.getAccountStatus().verified){
                        DialogHelper.showMessage(this,String.format(Locale.TAIWAN,"您保存信件數目 %1$d 超出上限  %2$d, 請刪除一些不需要的信件。",state.MailCount,state.MailCapacity),"唉呀！", 1);
                        return;
                    }
                    Toast.makeText(this, String.format(Locale.TAIWAN,"您保存信件數目 %1$d 超出上限  %2$d, 請記得整理哦。",state.MailCount,state.MailCapacity), Toast.LENGTH_LONG).show();
                }
            }
        }
        AsyncWorker task = currentTask;
        if(task != null) {
            task.cancel();
        }
        exitList();
    }

    /**
     * Mail lists never attach the panel, so they return at once. Otherwise the panel's type and
     * word are copied into the fields before it is removed, so startSearch and a later panel reuse
     * them.
     */
    protected void closeSearchFragment() {
        if(ListTypes.isMailList(listType)) {
            return;
        }
        if(searchFragment != null) {
            searchType = searchFragment.getSearchType();
            searchKeyword = searchFragment.getSearchWord();
            getFragmentManager().beginTransaction().remove(searchFragment).commit();
            searchFragment = null;
            rebuildMenuPopup();
            refreshMenu();
        }
    }
}
