/*
 * Shows a post's content inlines (text, comments, edits, forwards and links) in a ListView inside
 * this container, along with header, footer and loading rows. Inlines arrive through addInlines.
 * They are recorded in a saved list, which is used for instance state and rebuilds, and are
 * appended to the inner adapter, which merges split text and drops a comment equal to the one just
 * before it. Scroll requests are stored as a pending index and top offset, and ContentListView
 * applies them after its next layout unless a touch cancels them first. Long presses on comment
 * and link rows build context menus whose numeric item ids are handled in onContextItemSelected.
 */
package mong.moptt.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.util.ArrayList;
import java.util.List;

import mong.moptt.App;
import mong.moptt.Blacklist;
import mong.moptt.R;
import mong.moptt.util.ClipUtil;
import mong.moptt.util.Dialogs;
import mong.moptt.util.Logger;
import mong.moptt.ptt.PostComment;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostEdit;
import mong.moptt.ptt.PostForward;
import mong.moptt.ptt.PostText;
import mong.moptt.ptt.PttSession;
import mong.moptt.ptt.UserProfile;

public class PostContentBox extends PostContentContainer implements View.OnCreateContextMenuListener {
    ListView listView;
    PostContentAdapter adapter;

    /**
     * When false, addInlines hands inlines to the adapter without recording them; rebuildInlines
     * turns it off so that replaying the saved list does not add it to itself a second time.
     */
    boolean acceptingInlines = true;
    /**
     * Every inline accepted since the last clearInlines, minus any text that appendInlines merged
     * into the previous item; this is what state saving and rebuildInlines replay.
     */
    List<PostContentInline> inlines = new ArrayList<PostContentInline>();

    private static String logTag = "PostContentBox";

    public PostContentBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onLoadingMessageChanged(boolean isLoading, String message) {
        super.onLoadingMessageChanged(isLoading, message);
        // Redraws the list so the progress row picks up the new message and loading flag.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onLoadingStateChanged(boolean isLoading) {
        adapter.notifyDataSetChanged();
    }


    /**
     * Set to true after a state restore and reset to false when state is saved.
     */
    boolean restored = false;

    @Override
    public Parcelable onSaveInstanceState() {
        restored = false;
        Parcelable parcelable = super.onSaveInstanceState();

        SavedState ss = new SavedState(parcelable);
        // The list is copied into an array because SavedState serializes a PostContentInline[]
        // with Gson.
        ss.inlines = inlines.toArray(new PostContentInline[]{});

        // Only the first visible row index is kept; its pixel offset is not saved, so a restore
        // scrolls that row to the top with offset 0.
        ss.firstVisible = listView.getFirstVisiblePosition();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            // Runs with acceptingInlines true, so the restored inlines are recorded again as well
            // as shown.
            addInlines(ss.inlines);
            // This only records a pending scroll; ContentListView applies it after layout, once
            // the rows just added exist.
            scrollToIndex(ss.firstVisible);
            // Clears the loading flag, which removes the progress row from the adapter count.
            setLoading(false);
            restored = true;
        }
    }

    public static class SavedState extends BaseSavedState {
        int firstVisible;

        PostContentInline[] inlines;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: the JSON string, then the int. If parsing
         * throws, the error is logged and the fields that were not read keep their defaults (null
         * array, 0 index).
         */
        private SavedState(Parcel in) {
            super(in);

            try {
                inlines = new GsonBuilder().registerTypeAdapterFactory(createTypeAdapterFactory()).create().fromJson(in.readString(), PostContentInline[].class);
                firstVisible = in.readInt();
            } catch (Exception ex) {
                Logger.error(this.toString(), ex.getMessage(), ex);
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // The runtime type adapter writes a subtype label for each element, which is what lets
            // fromJson rebuild the concrete subclasses from a PostContentInline[].
            out.writeString(new GsonBuilder().registerTypeAdapterFactory(createTypeAdapterFactory()).create().toJson(inlines));
            out.writeInt(firstVisible);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Only the four registered subtypes can be written and read back; an inline of any other
         * class makes Gson fail, and the constructor's catch then leaves inlines null.
         */
        public RuntimeTypeAdapterFactory<PostContentInline> createTypeAdapterFactory() {
            return RuntimeTypeAdapterFactory.of(PostContentInline.class)
                    .registerSubtype(PostText.class)
                    .registerSubtype(PostComment.class)
                    .registerSubtype(PostEdit.class)
                    .registerSubtype(PostForward.class);
        }
    }

    private void initViews() {
        // ContentListView is an inner class because it reads this box's pendingIndex, pendingTop
        // and adapter.
        listView = new ContentListView(this.getContext());
        listView.setDividerHeight(0);
        listView.setScrollingCacheEnabled(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        // A transparent selector, together with no dividers and no choice mode, keeps rows from
        // showing a press or selection highlight.
        listView.setSelector(transparent);

        adapter = new PostContentAdapter(this.getContext(), this);
        listView.setAdapter(adapter);

        // Long presses on list rows reach onCreateContextMenu, which receives an
        // AdapterContextMenuInfo that carries the row position.
        listView.setOnCreateContextMenuListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Every scroll callback checks whether more content should be loaded.
                onListScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        addView(listView);
    }

    @Override
    public void rebuildInlines() {
        //clear items, but dont clear inlines
        acceptingInlines = false;
        // clearItems also drops the adapter's bound and pending previews; the saved inlines list
        // is left alone.
        adapter.clearItems();
        // A copy is passed so the array being iterated is separate from the list that addInlines
        // and appendInlines may change. The adapter starts empty here, so the text merge in
        // appendInlines cannot fire on the first element.
        addInlines(inlines.toArray(new PostContentInline[]{}));
        acceptingInlines = true;
    }

    @Override
    public void clearInlines() {
        Logger.info(logTag, "Clear all inlines");
        // Both the saved list and the displayed items are cleared, so a later rebuild or save
        // starts from nothing.
        inlines.clear();
        adapter.clearItems();
    }

    @Override
    public void refreshView() {
        adapter.notifyDataSetChanged();
    }

    public void scrollToIndex(int index) {
        scrollToPosition(index, 0);
    }

    /**
     * Pending scroll target: -1 means none, -2 means the last row once the list is laid out, and
     * any other value is a row index; pendingTop is the pixel offset from the list's top.
     */
    int pendingIndex;
    int pendingTop;

    public void scrollToPosition(int index, int top) {
        // Nothing scrolls here; ContentListView.layoutChildren applies the values after the next
        // layout.
        this.pendingIndex = index;
        this.pendingTop = top;

        Logger.info(logTag, String.format("Post scroll to index:%d top:%d total:%d", pendingIndex, pendingTop, listView.getCount()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cancels any pending programmatic scroll so it does not pull the list away from where the
        // user is dragging.
        this.pendingIndex = -1;

        return super.onTouchEvent(event);
    }

    @Override
    public void addInlines(PostContentInline[] inlines) {
        Logger.info(logTag, "Add " + inlines.length + " inlines");

        // Only recording is skipped while rebuilding; the adapter always receives the inlines.
        if (acceptingInlines) {
            for (PostContentInline inline : inlines) {
                this.inlines.add(inline);
            }
        }

        adapter.appendInlines(inlines);
    }

    @Override
    protected void onTopChanged(boolean isOnTop) {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBottomChanged(boolean isOnBottom) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrolledToEnd() {
        // With rows 10 to 19 visible, visibleItems is 10; with 30 rows, reachEnd needs last
        // position >= 20, so it is false; with 28 rows it needs >= 18, so it is true.
        int visibleItems = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1;
        boolean reachEnd = listView.getLastVisiblePosition() >= listView.getCount() - visibleItems;

        if (reachEnd) {
            loadMore();
        }
    }

    void onListScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list (for example, before anything is added) never triggers loading from
        // scrolling.
        if (totalItemCount != 0) {
            // Loads when the visible window ends within two screens of the end: first 40, visible
            // 10, total 65 gives 50 >= 45, so loadMore runs.
            boolean reachBottom = (firstVisibleItem + visibleItemCount) >= (totalItemCount - (visibleItemCount * 2));

            if (reachBottom) {
                loadMore();
            }
        }
    }

    @Override
    public void scrollToTop() {
        scrollToIndex(0);
    }

    @Override
    public void scrollToEnd() {
        // Jumps right away to the current last row, then queues -2 so the scroll lands on the true
        // last row after layout, when more rows may exist.
        listView.setSelection(listView.getCount() - 1);
        // -2 means the last item once the list is laid out
        scrollToIndex(-2);
    }

    int firstVisible, firstVisibleTop;

    @Override
    public void saveScrollPosition() {
        try {
            firstVisible = listView.getFirstVisiblePosition();
            // With no children, getChildAt(0) returns null and the call throws; the catch then
            // falls back to the top of the list.
            firstVisibleTop = listView.getChildAt(0).getTop();
        } catch (Exception ex) {
            //likely empty
            firstVisible = 0;
            firstVisibleTop = 0;
        }
    }

    @Override
    public void restoreScrollPosition() {
        // Goes through the pending-scroll path, so it is applied after the next layout with the
        // saved pixel offset.
        scrollToPosition(firstVisible, firstVisibleTop);
    }

    @Override
    protected void bindContainer(ContainerItem holder) {
        // Preview binding is done by the adapter, which knows which row each preview belongs to.
        adapter.bindContainer(holder);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Any exception while building the menu, such as an unexpected menuInfo type, is
        // swallowed, leaving the menu with whatever items were already added.
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int type = adapter.getItemViewType(info.position);

            // Comment menu items are added only when the comment menu setting is on.
            if (type == PostContentAdapter.TYPE_COMMENT) {
                if (App.getInstance().getSettings().isCommentMenuEnabled()) {
                    // Shows a one-time tip under the given key before building the menu.
                    Dialogs.showTipOnce("comment_context_menu", getContext(),
                            "\u9577\u6309\u63a8\u6587\u5c07\u6703\u986f\u793a\u529f\u80fd\u9078\u55ae\n\u82e5\u8981\u95dc\u9589\u6b64\u529f\u80fd\uff0c\u8acb\u958b\u555f\u9801\u9762\u9078\u55ae\u88e1\u7684\u3010\u5176\u4ed6\u9078\u9805\u3011\uff0c\u518d\u9ede\u9078\u3010\u505c\u7528\u63a8\u6587\u9577\u6309\u529f\u80fd\u9078\u55ae\u3011\u4f86\u5207\u63db",
                            "啊哈！", 1);

                    PostComment c = (PostComment) adapter.getItem(info.position);

                    // Item ids 1, 2 and 3 match the comment cases in onContextItemSelected, and id
                    // 4 matches the link case there.
                    menu.add(Menu.NONE, 3, Menu.NONE, "複製推文ID " + c.Author);
                    menu.add(Menu.NONE, 2, Menu.NONE, "複製推文內容");

                    // The label depends on whether the author is blacklisted right now; either
                    // way, id 1 toggles membership.
                    if (!Blacklist.getInstance().contains(c.Author)) {
                        menu.add(Menu.NONE, 1, Menu.NONE, "將 " + c.Author + " 加入黑名單");
                    } else {
                        menu.add(Menu.NONE, 1, Menu.NONE, "將 " + c.Author + " 解除黑名單");
                    }

                    UserProfile profile = PttSession.getInstance().getCurrentUser();
                    // Messaging is offered only when loginStatus is 1 and the comment's author is
                    // not the current user, comparing ids without regard to case.
                    if (profile.loginStatus == 1 && !c.Author.equalsIgnoreCase(profile.userId)) {
                        menu.add(Menu.NONE, 5, Menu.NONE, "傳送訊息");
                    }
                }
            } else if (type == PostContentAdapter.TYPE_TEXT) {
                // setTextIsSelectable exists from Honeycomb on, so the tip about selecting text is
                // shown only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (App.getInstance().getSettings().isTextSelectEnabled()) {
                        Dialogs.showTipOnce("copy_post_content", getContext(),
                                "\u9577\u6309\u6587\u5b57\u5c07\u6703\u9032\u5165\u6587\u5b57\u9078\u53d6\u6a21\u5f0f\n\u82e5\u8981\u95dc\u9589\u6b64\u529f\u80fd\uff0c\u8acb\u958b\u555f\u9801\u9762\u9078\u55ae\u88e1\u7684\u3010\u5176\u4ed6\u9078\u9805\u3011\uff0c\u518d\u9ede\u9078\u3010\u505c\u7528\u9078\u53d6\u6587\u5b57\u529f\u80fd\u3011\u4f86\u5207\u63db",
                                "啊哈！", 1);
                    }
                }
            } else if(type == PostContentAdapter.TYPE_LINK) {
                menu.add(Menu.NONE, 4, Menu.NONE, "複製連結網址");
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onContextItemSelected(Activity activity, MenuItem item) {
        // Menus that were not created with AdapterContextMenuInfo have no menu info and are not
        // handled here.
        if (item.getMenuInfo() == null) return false;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // The list may have changed since the menu opened, so a stale position is rejected.
            if (info.position >= adapter.getCount()) {
                return false;
            }

            // getItem returns null for header, footer and progress rows; their view types do not
            // match any branch below.
            PostContentInline inline = (PostContentInline) adapter.getItem(info.position);
            int type = adapter.getItemViewType(info.position);

            if (type == PostContentAdapter.TYPE_COMMENT) {
                PostComment comment = (PostComment) inline;

                switch (item.getItemId()) {
                    case 3:
                        ClipUtil.copyText(comment.Author);
                        return true;
                    case 2:
                        ClipUtil.copyText(comment.Content);
                        return true;
                    case 1:
                        // Same toggle as the menu label: add if absent (and show a notice), remove
                        // if present.
                        String userId = comment.Author;

                        if (!Blacklist.getInstance().contains(userId)) {
                            Blacklist.getInstance().add(userId);
                            Dialogs.showMessage(activity, "已將 " + userId + " 加入黑名單。你之後可以在\"設定\"頁面中編輯完整清單。", "啊哈！", 1);
                        } else {
                            Blacklist.getInstance().remove(userId);
                        }

                        // Redraws rows so that content by this author reflects the new blacklist
                        // state.
                        adapter.notifyDataSetChanged();

                        return true;
                }
            } else if (type == PostContentAdapter.TYPE_LINK) {
                PostText postText = (PostText) inline;

                switch (item.getItemId()) {
                    case 4:
                        ClipUtil.copyText(postText.Text);
                        return true;
                }

            }
        } catch (Exception ex) {
        }

        // Unhandled ids and exceptions return false, so other menu handlers can process the item.
        return false;
    }

    @Override
    protected ContainerItem createItemState() {
        // Preview state objects are ContainerHolders, so the adapter can store the row container
        // on them and later check whether that row still shows the same item.
        return new ContainerHolder();
    }

    static class ContainerHolder extends ContainerItem {
        /**
         * Row container that the preview was requested for; bindContainer reads its tag to find
         * the item the row currently shows.
         */
        public View view;
    }

    /**
     * Maps the recorded inlines to list rows. Rows for a custom header and a static header come
     * before the items, extra static layout or progress rows come after them, and the last
     * position is always the footer.
     */
    class PostContentAdapter extends BaseAdapter {
        private static final int TYPE_TEXT = 0;
        private static final int TYPE_COMMENT = 1;
        private static final int TYPE_EDIT = 2;
        private static final int TYPE_FORWARD = 3;
        private static final int TYPE_LINK = 4;
        private static final int TYPE_PROGRESS = 5;
        private static final int TYPE_STATIC_LAYOUT = 6;
        private static final int TYPE_CUSTOM = 7;
        /**
         * These values run from 0 to 8, and getViewTypeCount must stay above the largest one.
         */
        private static final int TYPE_FOOTER = 8;

        TextView cachedTextView = null;
        /**
         * In the shown code, the cache is only reset by clearItems.
         */
        int cachedIndex = -1;

        /**
         * Displayed items; this can differ from the saved inlines because merged text and repeated
         * comments are left out.
         */
        ArrayList<PostContentInline> items = new ArrayList<PostContentInline>();

        LayoutInflater inflater;

        int horizontalPadding;
        int verticalPadding;

        View progressView;

        public PostContentAdapter(Context context, PostContentBox postContentView) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Resources resources = context.getResources();
            // Row padding in pixels, resolved once from dimension resources.
            horizontalPadding = resources.getDimensionPixelSize(R.dimen.padding_medium);
            verticalPadding = resources.getDimensionPixelSize(R.dimen.padding_extra_small);
        }

        /**
         * Clears each drawable's callback so the drawables stop referring back to the views that
         * drew them.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();

            if (imageLoadingDrawable != null) {
                imageLoadingDrawable.setCallback(null);
            }

            if (imageErrorDrawable != null) {
                imageErrorDrawable.setCallback(null);
            }

            if (imagePlaceholderDrawable != null) {
                imagePlaceholderDrawable.setCallback(null);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Reads the text selection setting on every refresh so getView applies its current
            // value to text rows.
            textSelectable = App.getInstance().getSettings().isTextSelectEnabled();

            super.notifyDataSetChanged();
        }

        public void appendInlines(PostContentInline[] inlines) {
            // Set to 1 when the first new inline is merged into the previous item and must not be
            // added again.
            int startIndex = 0;

            // Join the first new text onto the previous text item if that one did not end with a line break
            if (items.size() > 0 && inlines.length > 0) {
                // Example: the previous item's Html is "abc" with no trailing line break and the
                // new first text is "def"; the previous item becomes "abcdef", and the new inline
                // is skipped and removed from the saved list.
                if (inlines[0].Type == PostContentInline.InlineType.Text) {
                    PostContentInline firstInline = inlines[0];
                    PostContentInline prevInline = items.get(items.size() - 1);
                    if (prevInline.Type == PostContentInline.InlineType.Text) {
                        PostText prevLeadingText = (PostText) prevInline;
                        if (!prevLeadingText.endWithLineBreak) {
                            PostText currLeadingText = (PostText) firstInline;
                            prevLeadingText.Html = prevLeadingText.Html + currLeadingText.Html;
                            // The saved list keeps only the merged item, so a replay does not add this text again.
                            List<PostContentInline> saved = PostContentBox.this.inlines;
                            // Searches backward by identity, because the inline was just recorded
                            // at or near the end, and removes only the first match.
                            for (int j = saved.size() - 1; j >= 0; j--) {
                                if (saved.get(j) == firstInline) {
                                    saved.remove(j);
                                    break;
                                }
                            }
                            startIndex = 1;
                        }
                    }
                }
            }

            for (int i = startIndex; i < inlines.length; i++) {
                PostContentInline inline = inlines[i];

                if (inline instanceof PostComment) {
                    PostComment prevComment = null;
                    if (items.size() > 0 && items.get(items.size() - 1) instanceof PostComment) {
                        prevComment = ((PostComment) items.get(items.size() - 1));
                    }

                    PostComment currComment = (PostComment) inline;

                    // A comment equal (by PostComment.equals) to the item directly before it is
                    // dropped; equals with a null prevComment is false, so a comment after
                    // non-comment rows is always kept.
                    if (!currComment.equals(prevComment)) {
                        items.add(inline);
                    }
                } else {
                    items.add(inline);
                }

            }

            // notifyDataSetChanged is overridden, so this also refreshes the text selection
            // setting.
            notifyDataSetChanged();
        }

        public void clearItems() {
            cachedTextView = null;
            cachedIndex = -1;

            items.clear();
            boundItems.clear();
            pendingItems.clear();

            // Previews belong to rows that no longer exist after the items are cleared.
            PostContentBox.this.clearPreviews();

            notifyDataSetChanged();
        }

        private int toViewType(PostContentInline.InlineType inlineType) {
            switch (inlineType) {
                case Text:
                    return TYPE_TEXT;
                case Edit:
                    return TYPE_EDIT;
                case Forward:
                    return TYPE_FORWARD;
                case Link:
                    return TYPE_LINK;
                case Comment:
                    return TYPE_COMMENT;
            }

            // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so rows of an unmapped type are not
            // recycled.
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every TYPE_ constant; ListView requires each view type to be below this
            // count.
            return 9;
        }

        @Override
        public int getItemViewType(int position) {
            //Footer is always the last item
            if ((position == getCount() - 1)) {
                return TYPE_FOOTER;
            } else {
                if (hasCustomHeader()) {
                    if (position == 0)
                        return TYPE_CUSTOM;
                    // Shifts past the header slot so the position indexes items.
                    position--;
                }

                if (headerView != null) {
                    if (position == 0)
                        return TYPE_STATIC_LAYOUT;
                    position--;
                }

                if (position < items.size()) {
                    return toViewType(items.get(position).Type);
                } else {
                    if (footerView != null) {
                        return TYPE_STATIC_LAYOUT;
                    }
                    return TYPE_PROGRESS;
                }
            }
        }

        @Override
        public int getCount() {
            // Example: 5 items, a static header, no custom header, no footerView, loading: 5 + 1 +
            // 0 + 0 + 1 + 1 = 8 rows, and row 7 is the footer.
            int count = items.size() + (headerView != null ? 1 : 0) + (hasCustomHeader() ? 1 : 0);
            return count + (footerView != null ? 1 : 0) + (!loading ? 0 : 1) + 1;
        }

        @Override
        public Object getItem(int position) {
            // Uses the same header offsets as getItemViewType; positions outside the items return
            // null.
            if (hasCustomHeader()) {
                position--;
            }

            if (headerView != null) {
                position--;
            }

            if (position >= 0 && position < items.size())
                return items.get(position);

            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            PostContentInline item = (PostContentInline) getItem(position);

            ViewGroup layoutContainer = null;
            ItemViewHolder holder = null;
            ViewGroup reusingContainer = null;

            // The tag is the ItemViewHolder set at the end of an earlier getView.
            if (convertView != null) {
                holder = (ItemViewHolder) convertView.getTag();
            }

            if (holder != null) {
                reusingContainer = holder.container;
            }

            // A recycled row of a different type gets a new holder, but its outer container is
            // reused after its children are removed.
            if (holder == null || holder.viewType != viewType) {
                holder = new ItemViewHolder();
                holder.viewType = viewType;

                // The custom header view is returned as it is, without a padded container.
                if (viewType != TYPE_CUSTOM) {
                    if (reusingContainer != null) {
                        layoutContainer = reusingContainer;
                        layoutContainer.removeAllViews();
                    } else {
                        layoutContainer = createLayout();
                    }

                    holder.container = layoutContainer;
                }

                if (viewType == TYPE_COMMENT) {
                    // The comment view's tag is the ItemTag whose contentText is resized when
                    // textSize changes.
                    View commentLayout = PostContentBox.this.createCommentView(parent);
                    ItemTag tag = (ItemTag) commentLayout.getTag();
                    holder.contentView = commentLayout;
                    holder.contentHolder = tag;
                } else if (viewType == TYPE_EDIT) {
                    holder.contentView = PostContentBox.this.createEditView(parent);
                } else if (viewType == TYPE_FORWARD) {
                    holder.contentView = PostContentBox.this.createForwardView(parent);
                } else if (viewType == TYPE_LINK) {
                    holder.contentView = createLinkView();
                } else if (viewType == TYPE_TEXT) {
                    holder.contentView = createTextView();
                } else if (viewType == TYPE_PROGRESS) {
                    // One progress view is shared; it is inflated once, centered and padded, then
                    // moved between rows.
                    if (progressView == null) {
                        progressView = inflater.inflate(R.layout.progress, null);

                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                        progressView.setLayoutParams(params);

                        LinearLayout layout = (LinearLayout) progressView;
                        layout.setGravity(Gravity.CENTER);

                        Resources resources = parent.getResources();
                        int verticalPadding = resources.getDimensionPixelSize(R.dimen.padding_large);
                        layout.setPadding(0, verticalPadding, 0, verticalPadding);
                    }

                    // A view can have only one parent, so the shared view is detached first;
                    // removeAllViews also removes any siblings it had.
                    if (progressView.getParent() != null) {
                        ((ViewGroup) progressView.getParent()).removeAllViews();
                    }
                    holder.contentView = progressView;
                    holder.textView = (TextView) progressView.findViewById(R.id.message);
                } else if (viewType == TYPE_CUSTOM) {
                    // The same one-parent rule applies to the custom header view.
                    holder.contentView = customHeaderView;
                    if (holder.contentView.getParent() != null) {
                        ((ViewGroup) holder.contentView.getParent()).removeAllViews();
                    }
                } else if (viewType == TYPE_FOOTER) {
                    // The footer row is an empty container with top padding; applyPadding skips
                    // footers, so this padding stays.
                    holder.contentView = layoutContainer;
                    layoutContainer.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.padding_extra_large),0,0);
                }

                // Static layout content is attached when binding, and the custom header has no
                // container.
                if (viewType != TYPE_CUSTOM && viewType != TYPE_STATIC_LAYOUT) {
                    // For the footer the container is its own content, so adding it would put it
                    // inside itself.
                    if (layoutContainer != holder.contentView) {
                        layoutContainer.addView(holder.contentView);
                    }
                }
            }

            // bindContainer compares this item with a preview's item to tell whether the row still
            // shows that item.
            holder.item = item;

            if (viewType == TYPE_COMMENT) {
                bindComment((PostComment) item, holder);
                // holder.textSize starts at 0, so the first bind always sets the size; later binds
                // set it only when the box's textSize has changed.
                if (holder.textSize != PostContentBox.this.textSize) {
                    holder.contentHolder.contentText.setTextSize(PostContentBox.this.textSize);
                    holder.textSize = PostContentBox.this.textSize;
                }
            } else if (viewType == TYPE_EDIT) {
                PostContentBox.this.bindEditView(holder.contentView, item);
            } else if (viewType == TYPE_FORWARD) {
                PostContentBox.this.bindForwardView(holder.contentView, item);
            } else if (viewType == TYPE_LINK && item instanceof PostText) {
                PostContentBox.this.bindLinkView(holder.contentView, item);

                // createLinkPreview returns state made by createItemState, so the cast holds; the
                // row container is stored so bindContainer can find this row later.
                ContainerHolder containerHolder = (ContainerHolder) PostContentBox.this.createLinkPreview(holder.contentView, item, ((PostText) item).Text);
                containerHolder.view = holder.container;

                PostContentBox.this.loadPreview(containerHolder);
            } else if (viewType == TYPE_TEXT) {
                PostText postText = (PostText) item;
                TextView textView = (TextView) holder.contentView;
                textView.setText(Html.fromHtml(postText.Html));
                textView.setTextColor(postText.TextColor);

                if (holder.textSize != PostContentBox.this.textSize) {
                    textView.setTextSize(PostContentBox.this.textSize);
                    holder.textSize = PostContentBox.this.textSize;
                }

                // isTextSelectable and setTextIsSelectable exist only from Honeycomb on; the
                // setter runs only when the value actually changes.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (PostContentBox.this.textSelectable != textView.isTextSelectable()) {
                        textView.setTextIsSelectable(PostContentBox.this.textSelectable);
                    }
                }
            } else if (viewType == TYPE_PROGRESS) {
                holder.textView.setText(loadingMessage);
                // The progress row stays in the list but is hidden when not loading.
                progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            } else if (viewType == TYPE_STATIC_LAYOUT) {
                // The header sits at index 1 after a custom header and at index 0 otherwise; a
                // static layout row at any other position shows the footer view.
                holder.contentView = position == (hasCustomHeader() ? 1 : 0) ? headerView : footerView;
                if (holder.contentView.getParent() != null) {
                    ((ViewGroup) holder.contentView.getParent()).removeAllViews();
                }

                holder.container.removeAllViews();
                holder.container.addView(holder.contentView);
            }

            // Padding is applied again on every bind, because a reused container may have held a
            // row type that needs different padding.
            applyPadding(holder);

            View convertedView;

            if (viewType != TYPE_CUSTOM) {
                convertedView = holder.container;
            } else {
                convertedView = holder.contentView;
            }

            // The tag is what lets a later getView reuse this row through convertView.
            convertedView.setTag(holder);
            return convertedView;
        }

        private ViewGroup createLayout() {
            ViewGroup layoutContainer;

            //Normal behavior, we need to reinit the view
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // The bottom padding is 0; spacing between rows comes only from top padding.
            linearLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
            layoutContainer = linearLayout;

            return layoutContainer;
        }

        private void applyPadding(ItemViewHolder holder) {
            if (holder.container != null && holder.viewType != TYPE_PROGRESS && holder.viewType != TYPE_FOOTER) {
                View v = (View) holder.container;
                // Text and link rows get no top padding so consecutive text lines sit flush; other
                // rows are separated by verticalPadding.
                int vMargin = (holder.viewType == TYPE_TEXT || holder.viewType == TYPE_LINK) ? 0 : verticalPadding;
                v.setPadding(horizontalPadding, vMargin, horizontalPadding, 0);
            }
        }

        private TextView createTextView() {
            TextView textView = new TextView(getContext());
            textView.setTextSize(PostContentBox.this.textSize);

            return textView;
        }

        private void bindComment(PostComment comment, ItemViewHolder holder) {
            PostContentBox.this.bindCommentView(holder.contentView, comment);

            // A recycled row may still hold an image container from an earlier comment, so it is
            // removed before new previews are requested.
            if (holder.container.findViewById(R.id.imageContainer) != null) {
                View imageContainer = holder.container.findViewById(R.id.imageContainer);
                ViewGroup bindedViewContainer = (ViewGroup) holder.container.findViewById(R.id.imageBindedViewContainer);
                bindedViewContainer.removeView(imageContainer);
            }

            // Each link in the comment gets its own preview request tied to this row's container.
            if (comment.Links != null) {
                for (String link : comment.Links) {
                    ContainerHolder containerHolder = (ContainerHolder) PostContentBox.this.createCommentLinkPreview(holder.contentView, comment, link);
                    containerHolder.view = holder.container;

                    PostContentBox.this.loadPreview(containerHolder);
                }
            }
        }

        /**
         * Attaches a loaded preview only if the row it was requested for still shows the same
         * item; otherwise the preview is left unattached.
         */
        void bindContainer(ContainerItem containerItem) {
            ContainerHolder holder = (ContainerHolder) containerItem;

            try {
                ItemViewHolder mainHolder = (ItemViewHolder) holder.view.getTag();
                // Rows are recycled, so the container may now be showing a different item.
                boolean visibleView = mainHolder.item == holder.item;

                ViewGroup imageContainer = (ViewGroup) holder.anchorView.getParent();
                LinearLayout imageLayout = (LinearLayout) holder.previewView;
                ViewGroup bindedViewContainer = (ViewGroup) imageContainer.findViewById(R.id.imageBindedViewContainer);

                // Without a preview layout or a target container, the container's showPreview is
                // used instead of attaching here.
                if (imageLayout == null || bindedViewContainer == null) {
                    if (visibleView) {
                        showPreview(holder);
                    }
                } else {
                    if (visibleView) {
                        // The preview may already be attached to another row, and a view can have
                        // only one parent.
                        if (imageLayout.getParent() != null) {
                            ((ViewGroup) imageLayout.getParent()).removeView(imageLayout);
                        }

                        bindedViewContainer.addView(holder.previewView);
                    }
                }
            } catch (Exception ex) {
                // Any failure (a missing tag, parent or cast) is logged as a warning and the row
                // is left as it is.
                Logger.warn("PostContentBoxAdapter", ex.toString());
            }
        }

        /**
         * Per-row state kept in the row view's tag; viewType decides whether a recycled row can be
         * reused without rebuilding.
         */
        class ItemViewHolder {
            int viewType;
            PostContentInline item;

            ViewGroup container;

            TextView textView;
            View contentView;
            float textSize;

            ItemTag contentHolder;
        }
    }

    /**
     * ListView that applies the box's pending scroll after layout and cancels it on touch.
     */
    class ContentListView extends ListView {
        public ContentListView(Context context) {
            this(context, null, 0);
        }

        public ContentListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // A touch on the list cancels a pending programmatic scroll as well.
            pendingIndex = -1;

            return super.onTouchEvent(ev);
        }

        @Override
        protected void layoutChildren() {
            super.layoutChildren();

            // Checked after every layout, so a pending scroll is retried as rows arrive.
            if (pendingIndex != -1) {
                // Posted so the selection change runs after the current layout pass instead of
                // during it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A touch may have cleared the request between posting and running.
                        if (pendingIndex != -1) {
                            int index = pendingIndex;
                            // Example: with 12 rows, -2 becomes index 11.
                            if (index == -2) {
                                index = adapter.getCount() - 1;
                            }

                            // A request past the end is clamped to the last row for now.
                            if (index > adapter.getCount() - 1) {
                                index = adapter.getCount() - 1;
                            }

                            Logger.info(logTag, String.format("Scroll to index:%d top:%d total:%d", index, pendingTop, getCount()));

                            setSelectionFromTop(index, pendingTop);
                            // The request is cleared only once the adapter has more rows than the
                            // requested index (always true for -2); for example, with pendingIndex
                            // 30 and 20 rows it scrolls to 19 and retries after the next layout.
                            if (adapter.getCount() > pendingIndex) {
                                pendingIndex = -1;
                            }
                        }
                    }
                });
            }
        }
    }
}
