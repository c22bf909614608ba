/*
 * Shows one level of a board's nested item list, where each activity instance stands for one depth
 * and fetches its items page by page through the session. Every fetch runs in a ContextWorker
 * whose onResult clears the shared loading flag and loadTask, and isBusy turns away new requests
 * while one is running. With no item id, loadBoard enters the board and then chains into
 * loadNextPage, and scrolling near the end of the list fetches more pages. Tapping an item asks
 * the session what it leads to, then starts either another MarrowActivity one depth deeper or
 * PostContentActivity. A forced exit hands RESULT_OK to the parent, which exits too, so the whole
 * chain of levels closes.
 */
package mong.moptt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import app.ansi.ArgHolder;
import app.ansi.CommonUtils;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.Result;
import app.ansi.WatchTimeoutException;

import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.MarrowItem;
import mong.moptt.ptt.MarrowPageState;
import mong.moptt.ptt.PageState;
import mong.moptt.ptt.PageType;
import mong.moptt.view.AppBar;
import mong.moptt.view.MarrowItemAdapter;
import mong.moptt.view.MarrowListView;

public class MarrowActivity extends MoPttActivity
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Create MarrowActivity by board name
     */
    public static Intent createIntent(Context context, String boardName) {
        // Only the board goes in here, so the started activity reads id as -1 and depth as 1 and
        // begins with loadBoard. The bundle is also passed to onSaveExtras under these tags.
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        Intent intent = new Intent();
        intent.setClass(context, MarrowActivity.class);
        intent.putExtras(bundle);
        onSaveExtras(bundle, "MarrowActivity", "BuildIntent");
        return intent;
    }

    /**
     * Same as createIntent plus an item id, which makes onPageReady skip fetchBoard and go
     * straight to loadNextPage on the page the session has already entered.
     */
    public static Intent createIntentWithId(Context context, String boardName, int id) {
        Bundle bundle = new Bundle();
        bundle.putString("board", boardName);
        bundle.putInt("id", id);
        Intent intent = new Intent();
        intent.setClass(context, MarrowActivity.class);
        intent.putExtras(bundle);
        onSaveExtras(bundle, "MarrowActivity", "BuildIntent");
        return intent;
    }

    /**
     * Taken from the id extra, or -1 when it is absent, and used only to choose between loadBoard
     * and loadNextPage.
     */
    int itemId;
    /**
     * Level of this instance in the nested list. It is compared with MarrowPageState.Depth to tell
     * whether the session page still belongs to this activity.
     */
    int depth = 1;
    String title;

    String board;

    /**
     * The running worker, or null. It is kept so exitBoard can cancel it, and each onResult clears
     * it.
     */
    ContextWorker loadTask;

    MarrowListView listView;
    MarrowItemAdapter adapter;

    TextView whereAmIView;
    TextView titleView;
    EditText searchBox;
    TextView boardView;

    /**
     * Set before each worker starts and cleared first thing in its onResult, so a chained call
     * such as loadNextPage from loadBoard is not rejected by isBusy.
     */
    boolean loading;

    /**
     * The single item whose Selected flag is true. selectItem clears the flag on the previous one.
     */
    MarrowItem selectedItem;

    /**
     * Loads fresh data
     */
    private void loadBoard() {
        // isBusy also shows a toast, so a rejected call still gives feedback.
        if (isBusy()) {
            return;
        }

        loading = true;
        showLoading("\u8acb\u7a0d\u5019...");

        loadTask = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder argHolder) throws WatchTimeoutException {
                ((EmailVerifyPage) getSession()).fetchBoard(board);
            }

            @Override
            protected void onResult(Result task) {
                loadTask = null;
                loading = false;

                // A retryable result only resets the indicator; the list stays as it is.
                if (task.isRetryable()) {
                    finishRefresh();
                    return;
                }

                // No error
                if (task.getError() == null) {
                    // The board is entered but no items are shown yet, so the first page is
                    // fetched right away. loading was already cleared above, which lets this call
                    // pass isBusy.
                    loadNextPage();
                } else { // Error occurred
                    finishRefresh();
                    onRestoreError(task.getError());
                }
            }
        };

        loadTask.execute2();

    }

    private void openItem(final MarrowItem item) {
        if (isBusy()) {
            return;
        }

        loading = true;
        // A progress dialog is used here rather than the list indicator, and it is dismissed in
        // every onResult branch.
        showProgress("\u8acb\u7a0d\u5019...");

        loadTask = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder argHolder) throws WatchTimeoutException {
                // Return the next page type
                argHolder.setValue(((EmailVerifyPage) getSession()).fetchItem(item));
            }

            @Override
            protected void onResult(Result task) {
                loadTask = null;
                loading = false;

                dismissProgress();

                if (task.isRetryable()) {
                    return;
                }

                // No error
                if (task.getError() == null) {
                    // The worker stored the result of fetchItem, which says what kind of page the
                    // session landed on after entering the item.
                    final PageType nextPageType = (PageType) task.getValue();
                    if (nextPageType == PageType.Marrow) {
                        // An item is marked selected only after it has been entered successfully.
                        // A false return from selectItem means another load began, and then
                        // nothing is opened.
                        if (selectItem(item)) {
                            openSubBoard(item.ID, item.Title);
                        }
                    } else if (nextPageType == PageType.Post) {
                        if (selectItem(item)) {
                            openPost(item);
                        }
                    } else {
                        // Neither a sub category nor a post
                        Toast.makeText(MarrowActivity.this, "\u6b64\u9805\u76ee\u7121\u6cd5\u9032\u5165", Toast.LENGTH_SHORT).show();
                    }
                } else { // Error occurred
                    onRestoreError(task.getError());
                }
            }
        };

        loadTask.execute2();
    }

    /**
     * Loads next page of the board
     */
    private void loadNextPage() {
        // The page-state check keeps the cast below valid. Nothing is fetched unless the session
        // is on a list page.
        if (isBusy() || !(getSessionState().getPageState() instanceof MarrowPageState)) {
            return;
        }

        MarrowPageState marrowPageState = (MarrowPageState) getSessionState().getPageState();
        // Stop when every item has been read, for example MaxReadItemID 40 of TotalItemCount 40.
        // Also stop when the session page is at another depth, for example when this depth-1
        // activity scrolls while the session is still on a depth-2 child.
        if (marrowPageState.MaxReadItemID == marrowPageState.TotalItemCount ||
                marrowPageState.Depth != depth) {
            finishRefresh();
            return;
        }

        loading = true;
        showLoading("\u8acb\u7a0d\u5019...");

        loadTask = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder argHolder) throws WatchTimeoutException {
                argHolder.setValue(((EmailVerifyPage) getSession()).fetchPage(board));
            }

            @Override
            protected void onResult(Result task) {
                loadTask = null;
                loading = false;

                if (task.isRetryable()) {
                    finishRefresh();
                    return;
                }

                // No error
                if (task.getError() == null) {
                    // A null value means the page gave no items. When both counters are 0 the
                    // level is empty, so a one-button dialog is shown and its button closes this
                    // level through onBackPressed.
                    if (task.getValue() == null) {
                        if (((EmailVerifyPage) getSession()).getPageState() instanceof MarrowPageState) {
                            MarrowPageState marrowPageState = (MarrowPageState) ((EmailVerifyPage) getSession()).getPageState();
                            if (marrowPageState.MaxReadItemID == 0 && marrowPageState.TotalItemCount == 0) {
                                DialogHelper.showMessageWithListener(MarrowActivity.this, "\u6b64\u5206\u985e\u5c1a\u7121\u4efb\u4f55\u9805\u76ee",
                                        "\u54ce\u5537\uff01",
                                        1,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MarrowActivity.this.onBackPressed();
                                            }
                                        }
                                );

                            }
                        }
                        return;
                    }

                    // Items are added to what is already shown, because onPageReady clears the
                    // list only once, before the first load.
                    listView.addItems((MarrowItem[]) task.getValue());
                    listView.setDividersVisible(true);
                } else { // Error occurred
                    finishRefresh();
                    onRestoreError(task.getError());
                }
            }
        };

        loadTask.execute2();
    }

    private void openSubBoard(int id, String title) {
        final Intent intent = createIntentWithId(this, board, id);
        // The child's depth is one more than this one's, and its title is shown in the header once
        // depth is above 1.
        intent.putExtra("depth", depth + 1);
        intent.putExtra("title", title);
        // The child is started with request code 4082, which onActivityResult and the menu handler
        // check to carry an exit up the chain.
        startActivityForResult(intent, 4082);
    }

    private void openPost(MarrowItem item) {
        final Intent intent = new Intent(this, PostContentActivity.class);
        final Bundle extras = new Bundle();
        extras.putString("board", board);
        extras.putBoolean("push", false);
        // The item is passed as JSON, and replies are turned off for posts opened from this list.
        extras.putString("post", item.toJson());
        extras.putBoolean("canReplyToAuthor", false);
        intent.putExtras(extras);
        onSaveExtras(extras, this.getClass().getSimpleName(), "NavigateToPostContent");
        startActivity(intent);
    }

    private void showSearch() {
        setSearchVisible(true);
    }

    private boolean selectItem(MarrowItem marrowItem) {
        if (isBusy()) return false;
        marrowItem.Selected = true;
        // Clearing the old flag keeps at most one item marked, even after the same item is
        // selected twice.
        if (selectedItem != marrowItem && selectedItem != null) {
            selectedItem.Selected = false;
        }
        selectedItem = marrowItem;
        adapter.setSelectedItem(marrowItem);
        return true;
    }

    private boolean isBusy() {
        if (loading) {
            Toast.makeText(this, "\u6b63\u5728\u8f09\u5165\u6587\u7ae0\u5217\u8868\uff0c\u8acb\u7a0d\u5019\uff01", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    protected boolean setupMenuPopup(AppBar bar, View content) {
        bar.addIconButton(0, R.drawable.ic_search_white_36dp, "\u641c\u5c0b");
        bar.addMenuItem(1, "\u96e2\u958b\u7cbe\u83ef\u5340");
        return true;
    }

    @Override
    protected void onPageReady() {
        // Remove all the previous items
        listView.clear();
        // -1 means the activity was built by createIntent, so the board must be entered first.
        if (itemId == -1) {
            loadBoard();
        } else {
            loadNextPage();
        }
    }

    public void finishRefresh() {
        // Posting defers the reset until the current callback, such as onScroll or a worker's
        // onResult, has returned. It uses a Handler on the calling thread's looper.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setTouchBlocked(false);
                adapter.setLoading(false);
            }
        });
    }

    public boolean isSearchVisible() {
        return searchBox.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child at the next depth finished with RESULT_OK, which means the user chose to
        // leave. The result goes one level further up only when this activity was itself opened as
        // a sub-level with 4082, and this level exits in every case.
        if (requestCode == 4082) {
            if (resultCode == Activity.RESULT_OK) {
                if (this.requestCode == 4082) {
                    setResult(RESULT_OK);
                }
                // Close current board
                exitBoard(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Not forced, so an open search box is closed first and the activity stays.
        exitBoard(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These window and base-class settings are applied before super.onCreate runs.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setGestureEnabled(true);
        setSkipWindowFitting(true);
        super.onCreate(savedInstanceState);

        board = getIntent().getStringExtra("board");
        // Defaults: id -1 selects loadBoard, and depth 1 marks the top level.
        itemId = getIntent().getIntExtra("id", -1);
        depth = getIntent().getIntExtra("depth", 1);
        title = getIntent().getStringExtra("title");

        setContentView(R.layout.activity_marrow);

        // The binding result is not kept. Views are looked up by id below.
        DataBindingUtil.bind(getContentView());

        whereAmIView = (TextView) findViewById(R.id.whereami);
        titleView = (TextView) findViewById(R.id.title_text);
        searchBox = (EditText) findViewById(R.id.search);
        listView = (MarrowListView) findViewById(R.id.list);
        // The adapter comes from the list view rather than being created here, so items and filter
        // state live in the view's adapter.
        adapter = (MarrowItemAdapter) listView.getAdapter();
        boardView = (TextView) findViewById(R.id.board);
        boardView.setText(board);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        whereAmIView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);

        if (getSessionState().getPageType() == PageType.Marrow) {
            MarrowPageState pageState = (MarrowPageState) getSessionState().getPageState();
            // The location line and title are shown only below the top level. This is decided from
            // the session's depth, not from this activity's own depth.
            if (pageState.Depth > 1) {
                whereAmIView.setVisibility(View.VISIBLE);
                whereAmIView.setText(pageState.WhereAmI);
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        }

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text changes while the box is hidden do not touch the filter. exitBoard clears
                // the filter directly before hiding the box.
                if (!isSearchVisible()) {
                    return;
                }

                String text = s.toString();
                adapter.setFilter(text);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        MarrowItem item = (MarrowItem) adapter.getItem(i);
        if (item != null) {
            openItem(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The selected item is found again from the flags kept on the items, because the field
        // itself is not saved. A filter still in place means the search box was open, so it is
        // shown again.
        for (MarrowItem item : adapter.getItems()) {
            if (item.Selected) {
                selectedItem = item;
                break;
            }
        }
        if (!CommonUtils.isNullOrEmpty(adapter.getFilter())) {
            setSearchVisible(true);
        }
    }

    /**
     * Loads MarrowItemList on scroll
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing to load yet, already loading, or not into the last two screens
        if (CommonUtils.isNullOrEmpty(adapter.getFilter()) && totalItemCount == 0 || loading
                || firstVisibleItem + visibleItemCount < totalItemCount - visibleItemCount * 2) {
            // Update indicator view
            if (!loading && adapter.getCount() != 0) {
                finishRefresh();
            }
            return;
        }

        // Request to load next page
        loadNextPage();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public boolean onSearchRequested() {
        showSearch();
        return true;
    }

    @Override
    public void onItemClick2(View v, int position) {
        // Positions match the ids given in setupMenuPopup: 0 is the search icon and 1 is the menu
        // item.
        if (position == 0) {
            // Search
            showSearch();
        } else if (position == 1) {
            // Same chained exit as onActivityResult, but started by this level.
            if (requestCode == 4082) {
                setResult(RESULT_OK);
            }
            // Close current board
            exitBoard(true);
        }
    }

    public void setSearchVisible(final boolean visible) {
        // Calls that do not change visibility do nothing, so no animation runs twice.
        if (visible != isSearchVisible()) {
            // Show SearchBar
            Animation animation = AnimationUtils.loadAnimation(this, visible ? android.R.anim.fade_in : android.R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (visible) {
                        // Show keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        // The box is hidden only when the fade-out ends, so it stays visible while
                        // it fades.
                        searchBox.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            if (visible) {
                // It must be visible before the fade-in starts, and focused so the keyboard shown
                // when the animation ends types into it.
                searchBox.setVisibility(View.VISIBLE);
                searchBox.requestFocus();
            } else {
                searchBox.clearFocus();
            }

            searchBox.startAnimation(animation);
        }
    }

    public void showLoading(String message) {
        showLoadingMessage(message, false);
    }

    public void showLoadingMessage(String message, boolean lockScreen) {
        // showLoading passes false here, so touches stay enabled, and finishRefresh unblocks them
        // either way.
        setTouchBlocked(lockScreen);
        adapter.setLoadingState(true, message);
    }

    public void exitBoard(boolean force) {
        // Without force, an open search box is closed first
        if (!force && isSearchVisible()) {
            adapter.setFilter(null);
            setSearchVisible(false);
            return;
        }

        if (loadTask != null) {
            loadTask.cancel();
        }

        // The session steps back only when its current page is this level's page. If a child
        // already stepped back, or the session is on another kind of page, it is left as it is.
        if (getSessionState().getPageType() == PageType.Marrow) {
            MarrowPageState state = (MarrowPageState) getSessionState().getPageState();
            if (state.Depth == depth) {
                getSessionState().goBack();
            }
        }
        finish();
    }

    @Override
    protected PageState[] getPageStateArray() {
        PageState[] pageStates = super.getPageStateArray();
        // Searches from the end for the latest list page at this depth and returns the states up
        // to and including it. For example, at depth 1 the states [X, M(depth 1), M(depth 2)] give
        // [X, M(depth 1)]. If no state matches, the result is null.
        for (int i = pageStates.length - 1; i >= 0; i--) {
            PageState t = pageStates[i];
            if (t instanceof MarrowPageState && ((MarrowPageState) t).Depth == depth) {
                PageState[] pageStates2 = new PageState[i + 1];
                System.arraycopy(pageStates, 0, pageStates2, 0, i + 1);
                return pageStates2;
            }
        }
        return null;
    }
}
