/*
 * A drag-sortable list of boards backed by BoardListAdapter. It adds a bottom spacer that follows
 * the keyboard and system-bar insets, offers per-board context-menu items, and can pin a board
 * shortcut to the launcher. After a drag, drop renumbers the boards' Index values and reports the
 * move to moveListener. The drag controller is built lazily by setRearrangeEnabled. The adapter's
 * boards, suggested boards, filter text and first visible position are saved and restored through
 * BoardListViewState, which stores the board arrays as compressed Base64 Gson JSON.
 */
package mong.moptt.view;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;

import app.ansi.CommonUtils;
import app.ansi.AppLog;
import support.BitFlags;

import java.util.ArrayList;

import mong.moptt.MainActivity;
import mong.moptt.PostListActivity;
import mong.moptt.R;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttClientManager;

/**
 * Board list view, built on a drag-sort list so that boards can be rearranged.
 */
public class BoardListView extends DragSortListView implements AdapterView.OnItemClickListener,
        View.OnCreateContextMenuListener,
        DragSortListView.DropListener {
    private BoardListAdapter boardAdapter;
    DragSortController dragController;
    int dividerHeight = 0;
    private boolean boardsRestored = false;
    /**
     * Receives Index values when the moved board has a positive Index, and list positions
     * otherwise.
     */
    DragSortListView.DropListener moveListener;

    public BoardListView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.boardListViewStyle);
    }

    public BoardListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // The adapter is installed before the spacer footer is added.
        initAdapter();
        addBottomFooter();
    }

    @SuppressWarnings("ResourceType")
    private void addBottomFooter() {
        AbsListView.LayoutParams params;
        View bottomView = new View(getContext());
        params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bottomView.setLayoutParams(params);
        bottomView.setClickable(false);
        bottomView.setFocusable(false);
        addFooterView(bottomView, null, false);
        // The spacer height is the larger bottom inset, so with a 800-pixel keyboard and a
        // 48-pixel navigation bar it becomes 800; the insets are returned unconsumed for other
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int imeBottom = Math.max(imeInsets.bottom, systemBarsInsets.bottom);
            AbsListView.LayoutParams lp1 = (AbsListView.LayoutParams) bottomView.getLayoutParams();
            lp1.height = imeBottom;
            bottomView.setLayoutParams(lp1);
            bottomView.requestLayout();
            return insets;
        });
    }

    private void setupDragController() {
        // Drags start only from the rearrange handle, removal is off, and the controller is also
        // the touch listener so it sees every touch on the list.
        dragController = new DragSortController(this);
        dragController.setDragHandleId(R.id.imgRearrange);
        dragController.setRemoveEnabled(false);
        dragController.setDragInitMode(0);
        dragController.setRemoveMode(1);
        dragController.setSortEnabled(true);
        setFloatViewManager(dragController);
        this.setOnTouchListener(dragController);
    }

    private void initAdapter() {
        dividerHeight = getDividerHeight();
        boardAdapter = new BoardListAdapter(getContext());
        setAdapter(boardAdapter);
        setOnCreateContextMenuListener(this);

        // Fills sample rows only in the layout editor preview.
        if (isInEditMode()) {
            ArrayList<Board> Boards = new ArrayList<Board>();
            Boards.add(new Board("Sample 1", "This is an apple"));
            Boards.add(new Board("Sample 2", "There is a book"));
            Boards.add(new Board("Sample 2", "He is a tomato"));
            appendBoards(Boards.toArray(new Board[0]));
        }
        // Dragging stays off until setRearrangeEnabled turns it on.
        this.setDragEnabled(false);
        this.setDropListener(this);
    }

    public void setBoards(Board[] boards) {
        boardAdapter.setBoards(boards);
    }

    /**
     * Boards found by a search, listed below the boards of the list.
     */
    public void setSearchResults(Board[] boards) {
        boardAdapter.setSuggestedBoards(boards);
    }

    public void appendBoards(Board[] boards) {
        // Calls the same adapter method as setBoards.
        boardAdapter.setBoards(boards);
    }

    public boolean isDragEnabled() {
        return super.isDragEnabled();
    }

    @Override
    public void drop(int form, int to) {
        // Example with Index 1,2,3,4 at positions 0–3 and a drag from 1 to 3: newBoardIndex is 4,
        // the order becomes 1,3,4,2, the loop turns positions 1 and 2 into 2,3, and the moved
        // board gets 4. Boards with Index 0 or below are never renumbered. Any exception stops the
        // steps midway and skips the listener.
        if (form == to) return;
        try {
            // 1. remove old board
            Board oldBoard = (Board) boardAdapter.getItem(form);
            int newBoardIndex = ((Board) boardAdapter.getItem(to)).Index;
            boardAdapter.removeBoard(oldBoard);
            boardAdapter.insertBoard(oldBoard, to);

            // 2. sort list
            if (form < to) {
                // move down
                for (int i = form; i < to; i++) {
                    Board board = (Board) boardAdapter.getItem(i);
                    if (board.Index > 0) board.Index--;
                }
            } else {
                // move up
                for (int i = to + 1; i <= form; i++) {
                    Board board = (Board) boardAdapter.getItem(i);
                    if (board.Index > 0) board.Index++;
                }
            }

            // 3. changes position data
            int oldIndex = oldBoard.Index;
            if (oldIndex > 0) {
                oldBoard.Index = newBoardIndex;
                if (moveListener != null)
                    moveListener.drop(oldIndex, newBoardIndex);
            } else {
                if (moveListener != null)
                    moveListener.drop(form, to);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public ListAdapter getInputAdapter() {
        return super.getInputAdapter();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu while rearranging. Hot-post boards get none. Item 0 adds and item 1 removes, and
        // add wins when both apply; item 2, the shortcut, is offered only to non-guest users on
        // normal boards when the launcher supports pinning.
        if (menuInfo == null || isDragEnabled()) return;
        if (PttClientManager.getDefault() == null) return;
        boolean isGuest = PttClientManager.getDefault().getClient().isGuest();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Board board = (Board) boardAdapter.getItem(info.position);
        if (board.Type == BoardType.HotPostsSource) return;
        if (board.isAddable())
            menu.add(0, 0, 0, "加入我的最愛");
        else if (board.isRemovable())
            menu.add(0, 1, 0, "從我的最愛移除");
        if (!isGuest && board.Type == BoardType.Normal)
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(getContext())) {
                menu.add(0, 2, 0, "在桌面建立捷徑");
            }
    }

    @Override
    public void onItemClick(AdapterView parent, final View view, int position, long id) {
        // Starts PostListActivity with no extras from the clicked row.
        Intent intent = new Intent();
        intent.setClass(getContext(), PostListActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Boards, scroll position and filter are applied only for a non-empty saved array, and
        // only then is boardsRestored set; suggested boards are passed on even when null.
        if (state != null) {
            BoardListViewState savedState = (BoardListViewState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            if (savedState.boards != null && savedState.boards.length > 0) {
                this.appendBoards(savedState.boards);
                setSelectionFromTop(savedState.firstVisiblePosition, 0);
                if (!CommonUtils.isNullOrEmpty(savedState.filterText))
                    boardAdapter.filterBoards(savedState.filterText);
                boardsRestored = true;
            }
            boardAdapter.setSuggestedBoards(savedState.savedBoards);
        }
    }

    /**
     * boardsRestored is cleared on each save, so isBoardsRestored reports only a restore made
     * since the last save.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // When the adapter has no board array, boards is saved as null and the restore keeps the rows.
        boardsRestored = false;
        Parcelable superState = super.onSaveInstanceState();
        BoardListViewState savedState = new BoardListViewState(superState);
        savedState.boards = getBoards();
        savedState.firstVisiblePosition = getFirstVisiblePosition();
        savedState.filterText = boardAdapter.getSearchQuery();
        savedState.savedBoards = getSavedBoards();
        return savedState;
    }

    public void setOnItemMovedListener(DragSortListView.DropListener listener) {
        moveListener = listener;
    }

    public void setRearrangeEnabled(boolean toggle) {
        if (isDragEnabled() != toggle) {
            // The controller is created on the first toggle; the adapter's footer is hidden while
            // dragging, and invalidation rebinds the rows.
            if (dragController == null) setupDragController();
            setDragEnabled(toggle);
            boardAdapter.hideFooter = toggle;
            boardAdapter.notifyDataSetInvalidated();
        }
    }

    public void createShortcut(Activity activity, Board board) {
        // The launch intent carries the board name as "pin" and the server number; the icon
        // resource depends on whether the server is 2.
        PttClient pttClient = PttClientManager.getOrCreate(activity.getTaskId()).getClient();
        Intent shortIntent = new Intent(activity, MainActivity.class);
        shortIntent.putExtra("pin", board.Name);
        shortIntent.putExtra("server", pttClient.getServer());
        shortIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortIntent.setAction(Intent.ACTION_VIEW);

        IconCompat icon = IconCompat.createWithResource(activity,
                pttClient.getServer() == 2 ? 2131755014 : 2131755012);
        // The board name is also the shortcut id, so a repeat request for the same board reuses
        // that id.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, board.Name)
                .setIcon(icon)
                .setShortLabel(board.Name)
                .setIntent(shortIntent)
                .build();
        // Get a PendingIntent that you can pass to the ShortcutManager
        // to receive a callback when the pinned shortcut has been
        // successfully pinned.
        Intent pinnedShortcutCallbackIntent =
                new Intent(activity, ShortCutReceiver.class);
        pinnedShortcutCallbackIntent.putExtra("board", board.Name);
        // Request code 0 with FLAG_UPDATE_CURRENT means later requests reuse one PendingIntent,
        // replacing its board extra.
        PendingIntent successCallback = PendingIntent.getBroadcast(activity, /* request code */ 0,
                pinnedShortcutCallbackIntent, BitFlags.withFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut,
                successCallback.getIntentSender());
    }

    public static class ShortCutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a board extra are ignored.
            String board = intent.getStringExtra("board");
            if (board == null) return;
            Toast.makeText(context, "已建立" + board + "板捷徑", Toast.LENGTH_SHORT).show();
        }
    }

    public void notifyBoardChanged() {
        // Positions past the board array, such as the footer, are skipped; the first changed board
        // triggers a single refresh and stops the scan.
        int first = this.getFirstVisiblePosition();
        int last = this.getLastVisiblePosition();
        Board[] boards = this.getBoards();
        for (int i = first; i <= last; i++) {
            if (i < boards.length) {
                Board board = boards[i];
                if (board.DataChanged) {
                    boardAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    public static class BoardListViewState extends View.BaseSavedState {
        Board[] boards, savedBoards;
        int firstVisiblePosition;
        String filterText;

        /**
         * Reads must follow writeToParcel's order: boards, position, filter, suggested boards. A
         * failure is logged, and fields not yet read keep their defaults.
         */
        private BoardListViewState(Parcel in) {
            super(in);
            try {
                Gson jsonParser = new Gson();
                this.boards = jsonParser.fromJson(CommonUtils.decompressBase64(in.readString()), Board[].class);
                this.firstVisiblePosition = in.readInt();
                this.filterText = in.readString();
                this.savedBoards = jsonParser.fromJson(CommonUtils.decompressBase64(in.readString()), Board[].class);
            } catch (Exception ex) {
                AppLog.error(this.toString(), ex.getMessage(), ex);
            }
        }

        public BoardListViewState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            Gson jsonParser = new Gson();
            dest.writeString(CommonUtils.compressToBase64(jsonParser.toJson(boards)));
            dest.writeInt(this.firstVisiblePosition);
            dest.writeString(this.filterText);
            dest.writeString(CommonUtils.compressToBase64(jsonParser.toJson(savedBoards)));
        }

        /**
         * Rebuilds the state through the parcel constructor when the framework restores the view.
         */
        public static final Creator<BoardListViewState> CREATOR
                = new Creator<BoardListViewState>() {
            public BoardListViewState createFromParcel(Parcel in) {
                return new BoardListViewState(in);
            }

            public BoardListViewState[] newArray(int size) {
                return new BoardListViewState[size];
            }
        };
    }

    public Board[] getSavedBoards() {
        return boardAdapter.getSuggestedBoards();
    }

    public Board[] getBoards() {
        return boardAdapter.getAllBoards();
    }

    public boolean isBoardsRestored() {
        return boardsRestored;
    }
}
