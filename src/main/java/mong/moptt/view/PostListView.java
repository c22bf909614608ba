/*
 * Shows a scrolling list of board posts or mail entries, optionally mixed with native ad rows and
 * topped by a poll block, with one extra loading row at an end. PostListView owns a single
 * PostAdapter whose items list holds Post objects, ad binders, poll states and header views in
 * insertion order. The adapter adds one position for the progress row; when reversed, it maps
 * positions from the end of items, so later additions appear above earlier ones and the progress
 * row sits at position 0. setPosts feeds each batch to addPosts, which places ad binders using two
 * remote-config values that loadNativeAdConfig reads. Saved state keeps only the posts, so
 * restoring runs addPosts again and rebuilds the ad and poll rows.
 */
package mong.moptt.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.ads.AdItem;
import app.ads.NativeAdManager;
import app.ads.NativeAdManagerProvider;
import app.ads.NativeAdViewBinder;

import app.ansi.CommonUtils;
import app.ansi.DialogHelper;
import app.ansi.AppLog;
import app.ansi.ThemeManager;

import app.config.NamedItem;

import java.util.ArrayList;

import mong.moptt.Blacklist;
import mong.moptt.FeatureFlag;
import mong.moptt.ListTypes;
import mong.moptt.R;
import mong.moptt.ToggleSettings;
import mong.moptt.extensions.RemoteConfigListeners;
import mong.moptt.extensions.ViewExtensionsKt;
import mong.moptt.ptt.HotPost;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttPostClient;
import mong.moptt.ptt.PttClientManager;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostState;
import mong.moptt.service.AppConfig;
import mong.moptt.service.Poll;
import mong.moptt.service.PollManager;

public class PostListView extends ListView implements View.OnCreateContextMenuListener {
    /**
     * Created once in initView and never replaced. getAdapter returns it with its concrete type so
     * callers can reach the adapter-specific methods.
     */
    private PostAdapter adapter;
    private boolean restored = false;
    /**
     * Set only by callers. In onCreateContextMenu a true value ends the menu after the delete-mail
     * entry.
     */
    private boolean moreAvailable = false;
    /**
     * Divider height from the theme, captured before initView zeroes it. setDividerEnabled(true)
     * puts this value back.
     */
    private int dividerHeight = 0;
    private String boardName;
    /**
     * Starts true to match the adapter's reversed default. updateStackFromBottom writes the same
     * value to this field, to ListView and to the adapter.
     */
    boolean stackFromBottom = true;
    /**
     * When false, neither delete entry (ids 1 and 2) is added to the context menu.
     */
    public boolean canDelete = true;
    private boolean contextMenuEnabled = true;
    /**
     * Read from the ListNativeAdNum config key. addPosts inserts a new ad binder only while the
     * session's ad count is below this value, except in the extra-ad case.
     */
    private int nativeAdStart;
    /**
     * Minimum number of items entries between the last ad binder's stored position and the next
     * binder. The extra-ad case replaces it with 10.
     */
    private int nativeAdInterval;
    /**
     * Set by setPollId. A non-null poll makes addPosts insert the poll rows, but only into an
     * empty items list.
     */
    Poll poll;
    String pollKey;
    /**
     * All adapters share slot 0 of the provider. The static synchronized method takes the class
     * lock while fetching it.
     */
    static synchronized NativeAdManager getNativeAdManager() { return NativeAdManagerProvider.instance.getNativeAdManager(0);}

    public PostListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PostListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        dividerHeight = getDividerHeight();
        // The divider stays hidden until setDividerEnabled(true) is called, for example by
        // onRestoreInstanceState.
        setDividerHeight(0);
        setScrollingCacheEnabled(false);
        // The adapter constructor opens a native ad session, so the ad manager must be available
        // while the view is being built.
        adapter = new PostAdapter(getContext());

        setAdapter(adapter);
        setOnCreateContextMenuListener(this);

        // The listener is keyed on this view, and release removes it. Each callback refreshes both
        // ad numbers.
        RemoteConfigListeners.INSTANCE.registerKey(this, FeatureFlag.ListNativeAdNum, true, item -> loadNativeAdConfig(item));

        // isInEditMode is true only inside the layout editor preview, which gets four sample rows
        // instead of live data.
        if (isInEditMode()) {
            ArrayList<Post> posts = new ArrayList<>();
            Post test = new Post();
            test.ID = 10001;
            test.Title = "有沒有台清交宅與技職宅的八卦?";
            test.Category = "問卦";
            test.Author = "user01";
            test.ShortDateString = "7/3";
            test.RecommendString = "";
            test.CommentCount = 0;
            test.State = PostState.NonRead;
            test.Selected = true;
            posts.add(test);

            Post test2 = new Post();
            test2.ID = 10002;
            test2.Title = "找到Higgs玻色子了";
            test2.Category = "爆卦";
            test2.Author = "user02";
            test2.ShortDateString = "7/3";
            test2.RecommendString = "98";
            test2.CommentCount = 98;
            test2.State = PostState.NonRead;
            posts.add(test2);

            Post test3 = new Post();
            test3.ID = 10003;
            test3.Title = "有沒有小屁孩學生就\"人脈\"掛嘴邊的八卦??";
            test3.Category = "問卦";
            test3.Author = "user03";
            test3.ShortDateString = "7/3";
            test3.RecommendString = "6";
            test3.CommentCount = 6;
            test3.State = PostState.NonRead;
            test3.Type = Post.PostType.Main;
            posts.add(test3);

            Post test4 = new Post();
            test4.ID = 10004;
            test4.Title = "鮑爾默糾正賈伯斯主張微軟借Surface進軍";
            test4.Category = "新聞";
            test4.Author = "user04";
            test4.ShortDateString = "7/3";
            test4.RecommendString = "爆";
            test4.CommentCount = 100;
            test4.State = PostState.NonRead;
            test4.Type = Post.PostType.Main;
            posts.add(test4);

            // This goes through setPosts, so the stackFromBottom selection shift also runs here.
            // List type 2 with test4 selected makes test4's title use the selected-title colour.
            setPosts(posts.toArray(new Post[0]));
            adapter.setListType(2);
            adapter.setSelectedPost(test4);
        }
    }

    /**
     * Returns Unit for the Kotlin callback; the config value passed in is not read.
     */
    private kotlin.Unit loadNativeAdConfig(Object item) {
        // Both values are read as longs from FirebaseRemoteConfig and cast to int, so very large
        // config values wrap around.
        nativeAdStart = (int) FirebaseRemoteConfig.getInstance().getLong(FeatureFlag.ListNativeAdNum.getKey());
        nativeAdInterval = (int) FirebaseRemoteConfig.getInstance().getLong(FeatureFlag.ListNativeAdEvery.getKey());
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public PostAdapter getAdapter() {
        return adapter;
    }

    /**
     * Adds a batch and, when stacked from the bottom, keeps the same rows on screen. New rows are
     * inserted above the current view, so the first visible position must move down by the number
     * of added rows.
     */
    public void setPosts(Post[] posts) {
        // Position and count are captured before addPosts changes the adapter.
        int topPosition = getFirstVisiblePosition();
        int oldTotal = adapter.getCount();

        adapter.addPosts(posts);

        int newTotal = adapter.getCount();
        adapter.notifyDataSetChanged();

        // Example: the first visible row is 3, the count grows from 21 to 41, and the top child
        // sits at -12. The new selection is 3 + 20 = 23, still at -12, so the same row stays in
        // place.
        if (stackFromBottom) {
            View v = getChildAt(0);
            int top = v == null ? 0 : v.getTop();
            setSelectionFromTop(topPosition + (newTotal - oldTotal), top);
        }
    }

    public void clear() {
        // Clearing also resets the ad session and the top-reached flag inside the adapter.
        adapter.clearItems();
        setDividerEnabled(false);
    }

    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    public boolean isStackFromBottom() {
        return stackFromBottom;
    }

    /**
     * Returns null when items is empty or holds no Post. Ad binders, poll states and header views
     * are skipped.
     */
    public Post getLastPost() {
        if (adapter.items.size() == 0)
            return null;

        // Not stacked: scans from the end of items. Stacked from the bottom: scans from index 0,
        // which is the oldest entry and is drawn lowest on screen.
        if (!stackFromBottom) {
            for (int i = adapter.items.size() - 1; i >= 0; --i) {
                Object item = adapter.items.get(i);
                if (item instanceof Post)
                    return (Post) item;
            }
        } else {
            for (int i = 0; i < adapter.items.size(); ++i) {
                Object item = adapter.items.get(i);
                if (item instanceof Post) {
                    return (Post) item;
                }
            }
        }

        return null;
    }

    /**
     * Static accessors that PostAdapter.addPosts uses to read the outer view's remote-config
     * numbers.
     */
    static int getNativeAdInterval(PostListView postListView) { return postListView.nativeAdInterval; }
    static int getNativeAdStart(PostListView postListView) { return postListView.nativeAdStart;  }
    public NativeAdManager.Session getNativeAdManagerSession() {
        return getAdapter().session;
    }

    DisplayImageOptions previewOptions;
    /**
     * Built lazily once per view and reused for every preview image. RGB_565 uses two bytes per
     * pixel and has no alpha. EXIF orientation is applied, and results are cached in memory and on
     * disk.
     */
    public DisplayImageOptions getPreviewImageDisplayImageOptions() {
        if (previewOptions == null)
        {
            previewOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .build();
        }

        return previewOptions;
    }

    public void setDividerEnabled(boolean enabled) {
        // Enabling restores the height captured in initView; disabling uses 0. setDividerHeight is
        // called only when the height actually changes.
        int normalHeight = enabled ? dividerHeight : 0;
        if (getDividerHeight() != normalHeight)
            setDividerHeight(normalHeight);
    }

    public void setMoreAvailable(boolean moreAvailable) {
        this.moreAvailable = moreAvailable;
    }

    public void updateStackFromBottom(boolean value) {
        // The ListView stack flag, the local field and the adapter's position mapping must all
        // change together, or rows would be drawn in one order and indexed in the other.
        setStackFromBottom(value);
        stackFromBottom = value;
        adapter.setReversed(value);
    }

    public void release() {
        // Undoes the listener registered in initView, then clears and detaches the adapter's ad
        // session.
        RemoteConfigListeners.INSTANCE.removeAll(this);
        adapter.releaseAds();
    }
    public void loadAds() {
        // Resumes paused ads, then hands this list to the session so an ad that arrived late can
        // be shown.
        adapter.session.resumeAll();
        adapter.session.showLateAd(this);
    }

    /**
     * Must be called before the first batch reaches addPosts, because poll rows are inserted only
     * while items is empty.
     */
    public void setPollId(String id) {
        pollKey = id;
        poll = PollManager.getInstance().pickPoll(id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu at all when menus are disabled or there is no default client manager.
        if (!contextMenuEnabled || PttClientManager.getDefault() == null)
            return;

        // info.position is an adapter position, so getItem applies the reversed mapping before the
        // type check.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Object item = (adapter.getItem(info.position));
        // Ad binders, poll states and header views get no menu.
        if (!(item instanceof Post))
            return;

        final Post post = (Post) item;
        PttPostClient client = PttClientManager.getDefault().getClient();
        boolean underReview = client.isUnderReview();

        // A post whose author is "-" gets no menu.
        if (post.Author.equals("-"))
        {
            return;
        }

        // The hot post list (type 34) gets no menu.
        if (adapter.getListType() == 34) // hot post list
        {
            return;
        }

        // While the client is under review, the only entry is the report item (id 5), drawn in the
        // warning colour.
        if (underReview) {
            CommonUtils.setMenuTitleColor(menu.add(Menu.NONE, 5, 0, "檢舉不當內容"), ThemeManager.getInstance().warningColor);
            return;
        }

        // Author lookup (id 3) is offered unless the author ends with "." or starts with "[".
        // Messaging (id 4) also needs login state 1 and an author different from the logged-in
        // user, compared case-insensitively.
        if (!post.Author.endsWith(".") && !post.Author.startsWith("[")) {
            menu.add(0, 3, 0, "查詢作者資訊");
            if (client.getLoginState() == 1) {
                if (!post.Author.equalsIgnoreCase(client.userId)) {
                    menu.add(0, 4, 0, "傳送訊息給作者");
                }
            }
        }

        // With moreAvailable set, only delete-mail (id 1, if canDelete) can follow the author
        // entries, and the method returns before the same-title and report entries.
        if (isMoreAvailable()) {
            if (this.canDelete) {
                menu.add(0, 1, 0, "刪除信件");
            }
            return;
        }

        // Id 0 lists posts with the same title.
        menu.add(0, 0, 0, "同標題文章");

        if (post.Author != null) {
            String currentUser = PttClientManager.getDefault().getClient().userId;

            // Delete-post (id 2) appears only for the current user's own posts, compared
            // case-insensitively, and only when canDelete is true.
            if (this.canDelete &&
                currentUser != null && post.Author.toLowerCase().equals(currentUser.toLowerCase())) {
                CommonUtils.setMenuTitleColor(menu.add(Menu.NONE, 2, 0, "刪除文章"), ThemeManager.getInstance().warningColor);
            }
        }

        // The report submenu reuses id 5 from the under-review branch. Its children are ids 6
        // (author) and 7 (content).
        Menu reportMenu = menu.addSubMenu(Menu.NONE, 5, 0, "檢舉不當內容");
        reportMenu.add(0, 6, 0, "檢舉文章作者");
        reportMenu.add(0, 7, 0, "檢舉文章內容");
    }

    public void pause() {
        // Pauses every ad in the session; loadAds resumes them.
        adapter.session.pauseAll();
    }

    public void setBoardName(String name) {
        boardName = name;
        // Passes the board to the ad session as a one-element array.
        getAdapter().session.updateBoards(new String[]{boardName});
    }

    public void setContextMenuEnabled(boolean value) {
        contextMenuEnabled = value;
    }
    public void setListType(int value) {
        adapter.setListType(value);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Cleared on save and set again after a successful restore.
        restored = false;
        // Only Post entries are kept. Ad binders and poll rows are left out and rebuilt when
        // addPosts runs during restore.
        Post[] posts = adapter.getPosts();
        if (posts != null) {
            Parcelable superState = super.onSaveInstanceState();
            SavedState state = new SavedState(superState);
            state.posts = posts;
            state.lastPost = adapter.getSelectedPost();
            // Only the first visible position is saved, not its pixel offset, so the restore
            // aligns that row to the top edge.
            state.scrollPosition = getFirstVisiblePosition();
            state.savedDividerHeight = dividerHeight;
            state.savedStackFromBottom = stackFromBottom;
            return state;
        }
        return null;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            SavedState st = (SavedState) state;
            // The framework requires the parent state to be restored first.
            super.onRestoreInstanceState(st.getSuperState());

            adapter.setReversed(false);
            // Posts are appended to whatever the adapter already holds. When a poll is set and
            // items is empty, addPosts puts the poll rows in front, and ad binders are placed
            // again using the current session counts.
            adapter.addPosts(st.posts);

            // The reversal is applied only after the posts are loaded, using the saved flag, so
            // adapter, ListView and field agree before the selection is set.
            updateStackFromBottom(st.savedStackFromBottom);

            adapter.setSelectedPost(st.lastPost);
            setDividerEnabled(true);
            // Row offset 0 places the saved first visible row at the top of the list.
            setSelectionFromTop(st.scrollPosition, 0);
            AppLog.verbose(this.toString(), "Restored " + st.posts.length + " items, scroll pos: " + st.scrollPosition);

            restored = true;
        }
    }

    /**
     * Holds the list contents across recreation. writeToParcel and the Parcel constructor must
     * read and write the same fields in the same order: posts, selected post, scroll position,
     * divider height, stack flag.
     */
    public static class SavedState extends BaseSavedState {
        Post[] posts;
        Post lastPost;
        int scrollPosition;
        int savedDividerHeight;
        boolean savedStackFromBottom;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            try {
                // The posts string is undone with decompressBase64 and then parsed by Post.gson,
                // mirroring writeToParcel.
                posts = Post.gson().fromJson(CommonUtils.decompressBase64(in.readString()), Post[].class);
                String json = in.readString();
                // writeToParcel writes a zero-length string when lastPost is null, so that case
                // leaves lastPost null here.
                if (json.length() > 0) {
                    lastPost = Post.parse(json);
                }
                scrollPosition = in.readInt();
                savedDividerHeight = in.readInt();
                savedStackFromBottom = in.readInt() != 0;
            } catch (Exception ex) {
                AppLog.error(this.toString(), ex.getMessage(), ex);
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The posts array is turned into JSON with the same Post.gson instance that reads it
            // back, then passed through compressToBase64.
            out.writeString(CommonUtils.compressToBase64(Post.gson().toJson(posts)));
            out.writeString(lastPost == null ? "" : lastPost.toJson());
            out.writeInt(scrollPosition);
            out.writeInt(savedDividerHeight);
            out.writeInt(savedStackFromBottom ? 1 : 0);
        }

        /**
         * Android uses this to rebuild SavedState from a Parcel through the private constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
                @Override
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
    }

    /**
     * Lists the mixed items entries plus one progress row. Positions are mapped through the
     * reversed flag, and getView binds each entry kind with its own row type: 0 post, 1 progress,
     * 3 ad, 4 poll content, 5 poll header.
     */
    public class PostAdapter extends BaseAdapter {
        private Context context;
        private boolean progressVisible;
        private View progressView;
        private String progressText;
        /**
         * Replaced by the id column's colour on the first inflated post row. Rows without a star
         * use it to undo the star colour when a recycled row is rebound.
         */
        private int defaultTextColor = Color.WHITE;
        /**
         * Mixed entries in insertion order: Post, NativeAdViewBinder, PollView.PollState and
         * ListItemView. Index 0 is the oldest entry.
         */
        private ArrayList items;
        /**
         * Gets only Post objects, in the same order they are added to items.
         */
        ArrayList postList;
        private Post selectedPost;
        /**
         * When true, position 0 is the progress row and higher positions walk items from the end
         * back toward index 0.
         */
        private boolean reversed = true;
        private Drawable icon;
        /**
         * True when the latest addPosts batch contained post ID 1. getItemId then stops
         * subtracting one.
         */
        private boolean topReached = false;
        /**
         * Value 34 selects the hot-post layout and behaviour, and 82 hides the id column. Mail and
         * post lists are told apart by ListTypes.
         */
        private int listType;
        private LayoutInflater inflater;
        public boolean showAll = true;
        /**
         * Preview widths that hot-post image URLs can request; pickImageSize picks among them.
         */
        final int[] sizeSteps = { 100, 200, 400 };
        /**
         * Ad session owned by this adapter. It is opened in the constructor and cleared by
         * clearItems and releaseAds.
         */
        NativeAdManager.Session session;

        private Drawable loadIcon() {
            // The new-content drawable is loaded once and shared by every update icon.
            if (icon == null) {
                icon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_new_content);
            }

            return icon;
        }

        /**
         * The signature matches DialogInterface.OnClickListener so it can be handed to the dialog.
         * Both arguments are unused. The poll rows are the first entries of items; getItem counts
         * positions, which a reversed list turns round.
         */
        private void removePollItems(DialogInterface dialogInterface, int i) {
            Object item;
            // Example: items = [poll title, poll state, article header, ad, post]. Three entries
            // are removed, and the loop stops at the ad. An empty list ends the loop because item
            // becomes null.
            while ((item = items.isEmpty() ? null : items.get(0)) instanceof PollView.PollState || item instanceof ListItemView) {
                items.remove(item);
            }

            // Items are removed from the collection directly, so notifyDataSetChanged() to sync items count.
            notifyDataSetChanged();
        }

        private void showPollOptions(View view) {
            // The dialog gets removePollItems as its click callback, so choosing to hide drops the
            // poll rows from this list.
            PollManager.getInstance().showHideDialog(
                context,
                pollKey,
                poll,
                PostListView.PostAdapter.this::removePollItems);
        }

        private BaseAdView createNativeAdView(AdItem ad, ViewGroup viewGroup) {
            // Hot lists (type 34) get a full native ad view; other lists get a banner view.
            if (listType == 34)
                return new AdNativeView(viewGroup.getContext());
            else
                return new AdBannerView(viewGroup.getContext());
        }

        private void confirmAnswer(Object item, Poll.Answer answer) {
            DialogHelper.showMessageWithListener(
                getContext(),
                "下次是否顯示你已經投票過的主題？\n(之後可在主選單的設定頁面中變更此設定)",
                "鄉民開票",
                12,
                (dialog, i) -> {
                    // The positive button passes false as setHidden's third argument, and any
                    // other button passes true.
                    final boolean hidden = i == DialogInterface.BUTTON_POSITIVE;
                    PollManager.getInstance().setHidden(1, null, !hidden);

                    // The toggle is turned off whatever the button, so PollViews created
                    // afterwards get no answer callback and this dialog is not offered again
                    // through them.
                    ToggleSettings.getInstance().disable("post_list_show_answered_poll");
                });
        }

        /**
         * Which fields are filled depends on viewType. backgroundSet makes the selected-mark
         * colour be applied only once per row.
         */
        class ViewHolder {
            int viewType;
            TextView titleView;
            TextView authorView;
            TextView dateView;
            TextView modifierView;
            ImageView updateIcon;
            TextView recommendView;
            TextView categoryView;
            TextView idView;
            TextView hotTitleView;
            TextView hotCountView;
            View topBar;
            View selectedView;
            TextView descriptionView;
            ImageView previewImage;
            boolean backgroundSet;
        }
        public PostAdapter(Context context) {
            this.context = context;
            items = new ArrayList<>();
            postList = new ArrayList<>();
            inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Each adapter opens its own ad session from the shared manager, using the outer
            // view's context.
            session = getNativeAdManager().createSession(PostListView.this.getContext());
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for every row.
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            // Positions past the progress row are disabled.
            if (i >= getCount())
                return false;

            final int type = getItemViewType(i);
            // Poll content (4) and poll headers (5) are disabled. Of the rest, only posts (0) and
            // ads (3) can be clicked; the progress row (1) cannot.
            if (type == 4 || type == 5)
                return false;

            return type == 0 || type == 3;
        }

        void addPosts(Post[] posts) {
            // Poll rows go in only when the first batch arrives, so they occupy items indices 0 to
            // 2.
            if (items.size() == 0) {
                if (poll != null) {
                    final ListItemView pollTitleItem = new ListItemView(getContext());
                    pollTitleItem.bind("鄉民開票", true);
                    // Tapping the poll title opens the hide dialog, which can later remove these
                    // three entries.
                    pollTitleItem.clickListener = view -> showPollOptions(view);
                    items.add(pollTitleItem);

                    final PollView.PollState pollView = new PollView.PollState(poll);
                    pollView.needsLoad = true;
                    items.add(pollView);

                    final ListItemView headerItem = new ListItemView(getContext());
                    headerItem.bind("文章列表", false);
                    items.add(headerItem);
                }
            }

            // Stays at Integer.MAX_VALUE when no post passes the filter, which leaves topReached
            // false.
            int minPostId = Integer.MAX_VALUE;
            for (Post post : posts) {
                // When showAll is false, posts with ID 0 or below are skipped unless this is the
                // hot list.
                if (showAll || post.ID > 0 || listType == 34) {
                    if (post.ID < minPostId)
                        minPostId = post.ID;

                    boolean showExtraAd = false;
                    // An extra ad is allowed when exactly one ad exists and its binder reports the
                    // ad ready. That also shortens the gap to 10.
                    if (session.getAdCount() == 1 && session.getLastBinder().isAdReady())
                        showExtraAd = true;

                    final int adInterval = showExtraAd ? 10 : getNativeAdInterval(PostListView.this);

                    if (!ListTypes.isMailList(listType)) {
                        // Example: with no ad yet, the first post with a positive ID gets a binder
                        // first. A binder created when items.size() is 5 stores position 6
                        // (getCount), so the next binder needs items.size() - 6 > interval, which
                        // is 17 or more for an interval of 10.
                        if ((post.ID > 0 || listType == 34) &&
                            (session.getAdCount() < getNativeAdStart(PostListView.this) || showExtraAd) &&
                            (session.getAdCount() == 0 || items.size() - session.getLastBinder().getPosition() > adInterval)) {
                                // getCount includes the progress row, so the stored position is
                                // items.size() + 1 at creation time.
                                NativeAdViewBinder binder = session.newBinder(getCount());
                                items.add(binder);
                        }
                    }

                    items.add(post);
                    postList.add(post);
                }
            }

            // Example: a batch with IDs 3, 2 and 1 sets topReached; a later batch of 40 to 21
            // clears it again.
            topReached = minPostId == 1;
        }

        @Override
        public int getCount() {
            // One row more than items, for the progress row.
            return items.size() + 1; // top (progress) bar
        }

        @Override
        public Object getItem(int position) {
            if (!reversed)
                return items.get(position);

            // Example: items.size() is 5, so getCount is 6. Position 1 reads items[4] and position
            // 5 reads items[0]; position 0 is the progress row, which getItemViewType handles
            // before calling this.
            return items.get(getCount() - position - 1);
        }

        @Override
        public long getItemId(int i) {
            // While reversed and the top is not yet reached, ids are shifted down by one, so the
            // progress row at position 0 gets id -1.
            if (reversed && !topReached)
                return i - 1;

            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Six types are reported, although getItemViewType never returns type 2 (header).
            return 6;
        }

        @Override
        public int getItemViewType(int i) {
            // Not reversed: positions below items.size() map directly, and the progress row is the
            // last position.
            if (!reversed) {
                // progress bar is the last row
                if (i < items.size()) {
                    Object item = getItem(i);
                    if (item instanceof Post) {
                        return 0;
                    } else if (item instanceof PollView.PollState) {
                        return 4;
                    } else if (item instanceof ListItemView) {
                        return 5;
                    } else {
                        return 3;
                    }
                } else {
                    return 1;
                }
            }

            // first view is progress bar, as it's placed at top of the list
            if (i == 0)
                return 1;

            // The order of the instanceof checks matters: anything not a Post, poll state or
            // header view is treated as an ad binder (type 3).
            Object item = getItem(i);
            if (item instanceof Post) {
                return 0;
            } else if (item instanceof PollView.PollState) {
                return 4;
            } else if (item instanceof ListItemView) {
                return 5;
            } else {
                return 3;
            }
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Rows are recycled through the ViewHolder tag. A recycled row is rebuilt when its
            // holder's type differs from the type needed now.
            int viewType = getItemViewType(position);
            ViewHolder holder = null;
            if (row != null) {
                holder = (ViewHolder)row.getTag();
            }

            // An ad binder without a loaded ad gets a fresh row.
            if (holder != null && viewType == 3) {
                // A recycled ad row whose binder has no ad yet is discarded, so the branch below
                // requests the ad again on a new frame.
                final NativeAdViewBinder binder = (NativeAdViewBinder)getItem(position);
                if (binder.getAd() == null) {
                    row = null;
                }
            }

            // The empty branch is the reuse case: the recycled row and its holder are bound below
            // without inflating.
            if (row != null && holder.viewType == viewType) {
            } else {
                holder = new ViewHolder();
                if (viewType == 0) {
                    // Mail lists, hot lists (34) and other post lists each inflate their own
                    // layout.
                    row = inflater.inflate(ListTypes.isMailList(listType) ? 2131558561 : (listType == 34 ? R.layout.post_list_item_hot : R.layout.post_list_item), null);
                    holder.viewType = 0;
                    holder.titleView = (TextView) row.findViewById(R.id.post_title);
                    holder.authorView = (TextView) row.findViewById(R.id.post_author);
                    holder.dateView = (TextView) row.findViewById(R.id.post_date);
                    holder.topBar = row.findViewById(R.id.top_bar);
                    holder.selectedView = row.findViewById(R.id.selected_mark);
                    // Hot rows have no id column; they get a board label, hit count, a preview
                    // image with rounded corners and a description.
                    if (listType == 34) {
                        holder.hotTitleView = (TextView) row.findViewById(R.id.hot_post_board);
                        holder.hotCountView = (TextView) row.findViewById(R.id.hot_count);
                        holder.previewImage = (ImageView)row.findViewById(R.id.preview_image);

                        ViewExtensionsKt.setRoundedBackground(
                            holder.previewImage,
                            holder.previewImage.getResources().getDimensionPixelSize(R.dimen.preview_image_round));

                        holder.descriptionView = (TextView) row.findViewById(R.id.description_view);
                    } else {
                        holder.idView = (TextView) row.findViewById(R.id.post_id);
                        // Records the layout's id colour so rows without a star can restore it
                        // after a recycled row showed a star.
                        if (holder.idView.getTextColors().getDefaultColor() != defaultTextColor)
                            defaultTextColor = holder.idView.getTextColors().getDefaultColor();
                    }

                    if (ListTypes.isPostList(listType)) {
                        if (listType != 34)
                            holder.recommendView = (TextView) row.findViewById(R.id.post_recommendation);
                        holder.categoryView = (TextView) row.findViewById(R.id.post_category);
                        // The update icon is looked up only when a post in Update state is first
                        // bound to this row.
                        holder.updateIcon = null;
                    } else {
                        holder.modifierView = (TextView) row.findViewById(R.id.mail_modifier);
                    }
                } else if (viewType == 1) {
                    holder.viewType = 1;

                    // One progress view is shared by every type-1 row, and it is wrapped once in a
                    // FrameLayout.
                    if (progressView == null) {
                        progressView = new Progress(context);
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                        progressView.setLayoutParams(params);
                        int padding = parent.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
                        progressView.setPadding(0, padding, 0, padding);

                        // The wrapping FrameLayout is the row that gets returned.
                        new FrameLayout(getContext()).addView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                    holder.titleView = (TextView) progressView.findViewById(2131362391);
                    // The returned row is the wrapping FrameLayout, so each rebind reuses the same
                    // frame.
                    row = (View) progressView.getParent();
                } else if (viewType == 2) { // header
                } else if (viewType == 3) { // ad
                    NativeAdViewBinder binder = (NativeAdViewBinder) getItem(position);
                    // Ads get an empty frame. The session fills it in the binding step below
                    // through the factory set on the binder.
                    row = new FrameLayout(getContext());
                    holder.viewType = 3;
                    session.requestAd(binder);
                    binder.setViewFactory((ad, viewGroup) -> createNativeAdView(ad, viewGroup));
                } else if (viewType == 4) { // Poll content
                    final PollView pollView = new PollView(context, true);
                    row = pollView;

                    // The answer callback is attached only while the show-answered-poll toggle is
                    // on at creation time.
                    if (ToggleSettings.getInstance().isEnabled("post_list_show_answered_poll")) {
                        pollView.setOnAnswerCallback((item, answer) -> confirmAnswer(item, (Poll.Answer) answer));
                    }

                    holder.viewType = 4;
                } else if (viewType == 5) { // Poll header
                    // An empty frame that the binding step fills with the item's own ListItemView.
                    row = new FrameLayout(context);
                    holder.viewType = 5;
                }

                // The tag is what the next getView reads back for reuse.
                row.setTag(holder);
            }

            if (viewType == 0) {
                Post p = (Post) getItem(position);
                boolean hasStar = false;
                if (listType == 34) {
                    holder.authorView.setText(p.Author);
                } else {
                    // Type 82 hides the id column. Otherwise posts with ID 0 or below show a star
                    // in the medium count colour instead of a number.
                    if (listType != 82) {
                        hasStar = p.ID <= 0;
                        holder.idView.setText(hasStar ? "★" : String.valueOf(p.ID));

                        int textColor = hasStar ? ThemeManager.getInstance().mediumCountColor : defaultTextColor;
                        if (holder.idView.getTextColors().getDefaultColor() != textColor)
                            holder.idView.setTextColor(textColor);
                    } else {
                        holder.idView.setVisibility(View.GONE);
                    }

                    if (!parent.isInEditMode()) {
                        String userName = p.Author;

                        // Blocked authors get the blacklist's marked form of their name. This is
                        // skipped in the layout editor.
                        if (Blacklist.getCurrent().containsUser(userName))
                            userName = Blacklist.getCurrent().withBlockedMark(userName);

                        holder.authorView.setText(userName);
                    }
                }

                holder.titleView.setText(p.getPrefixedTitle());
                // setText is skipped when the date already matches the displayed text.
                if (!holder.dateView.getText().toString().equals(p.ShortDateString))
                    holder.dateView.setText(p.ShortDateString);

                if (ListTypes.isPostList(listType)) {
                    if (p.Category != null && !p.Category.isEmpty()) {
                        holder.categoryView.setText(p.Category);
                        holder.categoryView.setVisibility(View.VISIBLE);
                    } else {
                        holder.categoryView.setVisibility(View.GONE);
                    }

                    if (listType == 34) {
                        final HotPost hotPost = (HotPost) p;

                        holder.hotTitleView.setText(hotPost.getBoardName());

                        // Example: 3200 hits is not above 5000 but is above 1000, so the medium
                        // colour is used. Zero or negative hits leave the count text empty.
                        if (hotPost.hits > 0) {
                            int countColor;
                            if (hotPost.hits > 5000)
                                countColor = ThemeManager.getInstance().highCountColor;
                            else if (hotPost.hits > 1000)
                                countColor = ThemeManager.getInstance().mediumCountColor;
                            else if (hotPost.hits > 0)
                                countColor = ThemeManager.getInstance().lowCountColor;
                            else
                                countColor = 0;

                            if (holder.hotCountView.getTextColors().getDefaultColor() != countColor)
                                holder.hotCountView.setTextColor(countColor);

                            holder.hotCountView.setText(hotPost.formatHits());
                        } else {
                            holder.hotCountView.setText("");
                        }

                        // Preview Image.
                        boolean showImage = !TextUtils.isEmpty(hotPost.image);

                        // Check for NSFW rating.
                        boolean isNSFW = AppConfig.getInstance().isBoard18x(hotPost.getBoardName())
                            || hotPost.adultContent;
                        // An image is hidden for 18+ boards or adult-flagged posts while AgeGate
                        // reports an age check is still needed.
                        if (isNSFW && AgeGate.needsAgeCheck())
                            showImage = false;

                        if (showImage) {
                            final int maxImageWidth = getResources().getDimensionPixelSize(
                                R.dimen.preview_image_size);
                            final int selectedImageSize = pickImageSize(maxImageWidth);
                            // Example: preview_image_size of 250 px makes pickImageSize return
                            // 200, and "{size}" in the URL becomes "200".
                            final String url = hotPost.image.replace("{size}", String.valueOf(selectedImageSize));

                            ImageLoader.getInstance().displayImage(url, holder.previewImage, getPreviewImageDisplayImageOptions());
                            holder.previewImage.setVisibility(View.VISIBLE);
                        } else {
                            // Cancels any load still pending for this recycled image view before
                            // hiding it, so an old image does not appear on the new post.
                            ImageLoader.getInstance().cancelDisplayTask(holder.previewImage);
                            holder.previewImage.setVisibility(View.GONE);
                        }

                        // Description.
                        if (!TextUtils.isEmpty(hotPost.description)) {
                            holder.descriptionView.setText(hotPost.description);
                            holder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            holder.descriptionView.setVisibility(View.GONE);
                        }

                    } else {
                        // Example: 100 comments give the high colour, 11 give medium, 5 give low
                        // and -3 give negative. A count of 0 leaves the colour from the row's
                        // previous binding.
                        if (p.CommentCount != 0) {
                            int color;
                            if (p.CommentCount > 99)
                                color = ThemeManager.getInstance().highCountColor; // 爆
                            else if (p.CommentCount > 10)
                                color = ThemeManager.getInstance().mediumCountColor; // 11 ~ 99
                            else if (p.CommentCount > 0)
                                color = ThemeManager.getInstance().lowCountColor; // 1 ~ 10
                            else
                                color = ThemeManager.getInstance().negativeCountColor; // < 0

                            if (holder.recommendView.getTextColors().getDefaultColor() != color)
                                holder.recommendView.setTextColor(color);
                        }

                        holder.recommendView.setText(p.RecommendString);
                    }

                    // The icon is fetched, tinted with the accent colour and given its drawable
                    // only on the first Update post bound to this row.
                    if (p.State == PostState.Update && holder.updateIcon == null) {
                        holder.updateIcon = (ImageView) row.findViewById(R.id.update_mark);
                        holder.updateIcon.setColorFilter(ThemeManager.getInstance().accentColor);
                        holder.updateIcon.setImageDrawable(loadIcon());
                    }

                    if (holder.updateIcon != null) {
                        // INVISIBLE keeps the icon's space, so titles stay aligned whether or not
                        // a row shows it.
                        holder.updateIcon.setVisibility(p.State == PostState.Update ? View.VISIBLE : View.INVISIBLE);
                    }
                } else {
                    holder.modifierView.setText(p.Modifier);
                }

                // Every row whose title equals the selected post's title is coloured by post type,
                // not just the selected row.
                p.EnableColor = selectedPost != null && p.Title.equals(selectedPost.Title);
                int fontColor = ThemeManager.getInstance().titleColor;
                if (p.EnableColor) {
                    if (p.Type == Post.PostType.Reply)
                        fontColor = ThemeManager.getInstance().replyTitleColor;
                    else if (p.Type == Post.PostType.Main)
                        fontColor = ThemeManager.getInstance().mainTitleColor;
                    else if (p.Type == Post.PostType.Forward)
                        fontColor = ThemeManager.getInstance().forwardTitleColor;
                    else
                        fontColor = ThemeManager.getInstance().titleColor;
                }

                // Read posts are dimmed, unread ones fully opaque.
                int textColor;
                // Example: fontColor 0xFF336699 becomes 0x80336699 for a read post and 0xCC336699
                // for read mail. Unread rows get alpha forced to 0xFF.
                if (p.State != PostState.NonRead)
                    textColor = fontColor & (p.IsMail ? 0xCCFFFFFF : 0x80FFFFFF);
                else
                    textColor = fontColor | 0xff000000;

                if (holder.titleView.getTextColors().getDefaultColor() != textColor)
                    holder.titleView.setTextColor(textColor);

                if (p.IsMail) {
                    // -1 stands for a missing typeface and never matches, so the typeface is set
                    // on the first bind.
                    int textStyle = holder.titleView.getTypeface() != null ? holder.titleView.getTypeface().getStyle() : -1;
                    int singleStyle = p.State != PostState.NonRead ? Typeface.NORMAL : Typeface.BOLD;

                    if (textStyle != singleStyle)
                        holder.titleView.setTypeface(null, singleStyle);
                }

                // Shows the selection mark for posts flagged Selected.
                holder.selectedView.setVisibility(p.Selected ? View.VISIBLE : View.INVISIBLE);

                if (!holder.backgroundSet) {
                    holder.backgroundSet = true;
                    holder.selectedView.setBackgroundColor(ThemeManager.getInstance().accentColor);
                }
            } else if (viewType == 1) {
                // Text and visibility come from setLoadingWithText. A hidden progress view
                // collapses the row.
                holder.titleView.setText(progressText);
                progressView.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
            } else if (viewType == 3) {
                NativeAdViewBinder binder = (NativeAdViewBinder) getItem(position);
                // The session places the binder's ad view into the frame.
                session.showAd(binder, row);
            } else if (viewType == 4) {
                final PollView pollView = (PollView) row;
                // Each poll row shows the PollState stored in items.
                pollView.setContent((PollView.PollState)getItem(position));
            } else if (viewType == 5) { // Poll header
                final FrameLayout frameLayout = (FrameLayout) row;
                frameLayout.removeAllViews();

                final ListItemView listItemView = (ListItemView) getItem(position);
                // A view can have only one parent, so the header is removed from any previous
                // frame before being added to this one.
                if (listItemView.getParent() != null) {
                    ((FrameLayout)listItemView.getParent()).removeAllViews();
                }

                frameLayout.addView(listItemView);
            }

            return row;
        }

        public void clearItems() {
            // Resets everything addPosts builds, including the ad session and the selected post,
            // then refreshes the list.
            topReached = false;
            items.clear();
            postList.clear();
            selectedPost = null;

            session.clear();
            notifyDataSetChanged();
        }

        public Post[] getPosts() {
            // Copies only Post entries, in items order, into a new array.
            ArrayList<Post> results = new ArrayList<>();
            for (Object object : items) {
                if (object instanceof Post)
                    results.add((Post)object);
            }

            return results.toArray(new Post[0]);
        }

        public void setSelectedPost(Post post) {
            // Triggers a refresh so title colours are recomputed against the new selected title.
            selectedPost = post;
            notifyDataSetChanged();
        }

        Post getSelectedPost() {
            return selectedPost;
        }

        public void setLoading(boolean loading) {
            setLoadingWithText(loading, null);
        }

        public void setLoadingWithText(boolean loading, String text) {
            // The text is replaced only when showing. Hiding keeps the previous text, and a new
            // text while already loading is not redrawn until the next refresh.
            if (loading)
                progressText = text;

            if (progressVisible != loading) {
                progressVisible = loading;
                notifyDataSetChanged();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // After every data change the session's markDisplayable is called with the list.
            super.notifyDataSetChanged();

            session.markDisplayable(PostListView.this);
        }

        void setReversed(boolean value) {
            // No refresh happens here; callers rely on a later notifyDataSetChanged or on
            // addPosts.
            reversed = value;
        }

        public void releaseAds() {
            // Clears the session's ads and then detaches it.
            session.clear();
            session.detach();
        }

        int pickImageSize(int width) {
            // Returns the largest step not above width, but never less than 100. Example: width
            // 250 returns 200, width 50 returns 100, and width 900 returns 400.
            int selectedSize = sizeSteps[0];

            for (int step : sizeSteps) {
                if (width < step)
                   return  selectedSize;
                selectedSize = step;
            }

            return sizeSteps[sizeSteps.length - 1];
        }

        public int getPostCount() {
            // Counts every items entry, including ad binders and poll rows, but not the progress
            // row.
            return items.size();
        }

        int getListType() {
            return listType;
        }

        public void setListType(int value) {
            // No refresh is triggered. The new type changes layouts only for rows inflated after
            // this.
            listType = value;
        }
    }
}
