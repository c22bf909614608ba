/*
 * Shows polls in a list that loads page by page from PollManager. The items list holds PollState
 * entries with a LoadingFooter kept last while more pages may come. reset starts a new generation
 * with only the footer. loadMore asks for the page after the last poll, and its callback passes
 * the result to appendPolls unless a reset happened in between. Scrolling near the end or a page
 * that leaves the screen unfilled starts the next load. An empty page removes the footer and sets
 * reachedEnd. Saved state carries the polls as JSON plus the first visible position.
 */
package mong.moptt.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;

import app.ansi.AppLog;
import app.ansi.PairCallback;

import mong.moptt.R;
import mong.moptt.service.Poll;
import mong.moptt.service.PollManager;

public class PollListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Passed unchanged to PollManager.loadMore to choose which polls are fetched.
     */
    int dataType;
    /**
     * True while a request is in flight, so scroll events and checkNeedLoadMore cannot start a
     * second one.
     */
    boolean loading;
    boolean reachedEnd;
    /**
     * Incremented by reset. A callback whose captured value no longer matches is ignored, so a
     * page requested before a refresh never lands in the new list.
     */
    int generation;

    public PollListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Marker object kept as the last entry of items. The adapter draws it with the loading layout.
     */
    class LoadingFooter {
    }

    ArrayList items = new ArrayList();
    PollAdapter adapter = new PollAdapter();

    /**
     * A null or empty page means no more data: the footer is dropped if present, and loadMore and
     * onScroll stop fetching.
     */
    void appendPolls(Poll[] polls) {
        if ((polls == null) || (polls.length == 0)) {
            if (items.size() > 0) {
                int lastPosition = items.size() - 1;
                if (items.get(lastPosition) instanceof LoadingFooter) {
                    items.remove(lastPosition);
                }
            }
            reachedEnd = true;
            adapter.notifyDataSetChanged();
            return;
        }

        for (Poll poll : polls) {
            // Inserts before the last entry, which after reset is the footer, so polls keep
            // arrival order and the footer stays at the end.
            items.add(items.size() - 1, new PollView.PollState(poll));
        }

        adapter.notifyDataSetChanged();

        /*
         * Load more just in case that the first page of polls
         * has not fully filled the view
         */
        checkNeedLoadMore();
    }

    /**
     * Returns early only when more than one row is visible and the rows after the visible block
     * number more than one screenful. Example: first 0, last 4 (count 5), adapter count 21 gives 5
     * < 16, so no load; with adapter count 8, 5 < 3 fails and loadMore runs.
     */
    void checkNeedLoadMore() {
        int count = getLastVisiblePosition() - getFirstVisiblePosition() + 1;
        if ((getFirstVisiblePosition() != getLastVisiblePosition()) &&
                (getFirstVisiblePosition() + count < adapter.getCount() - count)) {
            return;
        }

        loadMore();
    }

    void reset() {
        items.clear();
        items.add(new LoadingFooter());
        reachedEnd = false;
        generation++;
        // Clearing loading lets the next loadMore proceed even if an older request is still
        // pending; its result will be dropped by the generation check.
        loading = false;
        adapter.notifyDataSetChanged();
    }

    void setup() {
        setAdapter(adapter);
        setDividerHeight(0);
        setFadingEdgeLength(0);
        setClipToPadding(false);
        setPadding(0, 0, 0, getResources().getDimensionPixelSize(
                R.dimen.poll_list_footer_visible_margin));
        setOnScrollListener(this);
        reset();
    }

    public void loadMore() {
        if (loading || reachedEnd)
            return;

        loading = true;
        final int requestGeneration = generation;

        Poll lastPoll = null;

        // The entry just before the footer is the newest poll. With only the footer present,
        // lastPoll stays null, which requests the first page.
        if (items.size() > 1) {
            Object item = items.get(items.size() - 2);

            if (item instanceof PollView.PollState) {
                lastPoll = ((PollView.PollState) item).poll;
            }
        }

        PollManager.getInstance().loadMore(dataType, lastPoll, new PairCallback() {

            @Override
            public void accept(Object o1, Object o2) {
                handle(o1, (Poll[]) o2);
            }

            public void handle(Object sender, final Poll[] polls) {
                // If reset ran meanwhile, loading was already cleared there, so returning here
                // leaves the flags as the new generation set them.
                if (requestGeneration != generation)
                    return;
                loading = false;
                appendPolls(polls);
            }
        });
    }

    public void refresh() {
        reset();
        loadMore();
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if ((state == null) || !(state instanceof PollListSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        PollListSavedState savedState = (PollListSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // setup already reset the list, so the saved polls are inserted before the footer. If
        // reading the parcel failed, polls is null and the list is marked as ended.
        appendPolls(savedState.polls);
        setSelectionFromTop(savedState.firstVisiblePosition, 0);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        ArrayList polls = new ArrayList();
        for (Object o : items) {
            if (o instanceof PollView.PollState) {
                polls.add(((PollView.PollState) o).poll);
            }
        }
        Parcelable superState = super.onSaveInstanceState();
        // SavedState will only be created when the list view has polls
        if (polls.size() > 0) {
            PollListSavedState savedState = new PollListSavedState(superState);
            savedState.polls = (Poll[]) polls.toArray(new Poll[0]);
            savedState.firstVisiblePosition = getFirstVisiblePosition();
            return savedState;
        } else {
            return superState;
        }
    }

    public static class PollListSavedState extends BaseSavedState {
        Poll[] polls;
        int firstVisiblePosition;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // polls are written as a JSON string
            out.writeString((new Gson()).toJson(polls));
            out.writeInt(firstVisiblePosition);
        }

        public PollListSavedState(Parcelable p) {
            super(p);
        }

        public static final Creator<PollListSavedState> CREATOR = new Creator<PollListSavedState>() {
            @Override
            public PollListSavedState createFromParcel(Parcel in) {
                return new PollListSavedState(in);
            }

            @Override
            public PollListSavedState[] newArray(int size) {
                return new PollListSavedState[size];
            }
        };

        private PollListSavedState(Parcel in) {
            super(in);
            try {
                polls = (new Gson()).fromJson(in.readString(), Poll[].class);
                firstVisiblePosition = in.readInt();
            } catch (Exception e) {
                AppLog.error(toString(), e.getMessage(), e);
            }
        }
    }

    class PollAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public PollAdapter() {
            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        final int VIEW_TYPE_ITEM = 0;
        final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            int viewType = -1;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);

            if (item instanceof PollView.PollState) {
                return VIEW_TYPE_ITEM;
            } else {
                return VIEW_TYPE_LOADING;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when its holder records the same view type. A new
            // holder starts at -1, which never matches, so a fresh view is built.
            View v = convertView;
            int viewType = getItemViewType(position);
            ViewHolder holder = v == null ? null : (ViewHolder) v.getTag();

            if (holder == null) {
                holder = new ViewHolder();
            }

            if (holder.viewType != viewType) {
                switch (viewType) {
                    case VIEW_TYPE_ITEM: {
                        v = new PollView(getContext(), false);
                    }
                        break;

                    case VIEW_TYPE_LOADING: {
                        v = inflater.inflate(R.layout.poll_list_loading, parent, false);
                    }
                        break;
                }
            }

            v.setTag(holder);
            holder.viewType = viewType;

            switch (viewType) {
                case VIEW_TYPE_ITEM: {
                    ((PollView) v).setContent((PollView.PollState) getItem(position));
                }
                    break;
            }

            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Every row, polls and footer alike, reports itself as disabled, so the list treats none
         * of them as clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Fires when the last visible row is within two screenfuls of the end. Example: first 10,
        // visible 5, total 25 gives 15 >= 15, so a load starts. Requiring more than one item keeps
        // scrolling from triggering before the first page has arrived.
        if ((totalItemCount != 0) && !loading && (items.size() > 1) && !reachedEnd
                && (firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount * 2)) {
            loadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
