/*
 * A LinearLayout that inflates a scrollable container and fills it with one BoardItemView row per
 * board plus a closing footer card. Clicking a row hands this view and that row's board to
 * listener. The board array and scroll offset survive instance-state cycles through SavedState,
 * which writes the boards to the Parcel as a JSON string. The restored flag is set only by a
 * restore that redraws rows, and both clear and onSaveInstanceState reset it.
 */
package mong.moptt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;

import app.ansi.AppLog;
import app.ansi.PairCallback;
import app.ansi.ThemeManager;

import java.util.ArrayList;

import mong.moptt.extensions.ViewExtensionsKt;
import mong.moptt.ptt.Board;
import mong.moptt.view.BoardItemView;

public class BoardListView2 extends LinearLayout implements View.OnClickListener {
    /**
     * Called from onClick with this view and the clicked row's board; while null, clicks are
     * ignored.
     */
    public PairCallback<BoardListView2, Board> listener;

    /**
     * Array last given to showBoards; null before the first call and after clear. It is both
     * returned by getBoards and saved.
     */
    private Board[] boards = null;
    private ScrollView scrollView = null;
    private LinearLayout container = null;
    /**
     * True only after onRestoreInstanceState redrew a non-empty saved list.
     */
    private boolean restored = false;

    public BoardListView2(Context context) {
        super(context);

        StopWatch.start();

        // Sample boards for the layout editor
        if (this.isInEditMode()) {
            ArrayList<Board> tmp = new ArrayList<>();
            tmp.add(new Board("市民廣場", "報告站長 PTT咬我"));
            tmp.add(new Board("臺灣大學", "臺大, 臺大, 臺大"));
            tmp.add(new Board("政治大學", "政大, 政大, 政大"));
            tmp.add(new Board("大專院校", "大學, 科大, 研所"));
            tmp.add(new Board("青蘋果樹", "高中, 國中, 國小"));
            tmp.add(new Board("活動中心", "社團, 聚會, 團體"));
            tmp.add(new Board("視聽劇場", "偶像, 音樂, 廣電"));
            tmp.add(new Board("戰略高手", "遊戲, 數位, 程設"));
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as the root, the inflated views become children of this view and inflate
        // returns this, so the lookups below search this view.
        View view = inflater.inflate(R.layout.favorite_list_activity, this);

        container = (LinearLayout) view.findViewById(R.id.container);
        ViewExtensionsKt.applyInsetsPadding(container, false, false, false, true, false);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
    }

    public Board[] getBoards() {
        return boards;
    }

    public boolean isRestored() {
        return restored;
    }

    public void clear() {
        restored = false;
        boards = null;
        container.removeAllViews();
    }

    /**
     * Replaces every row: old views are removed, one row is added per board in array order, and
     * the footer goes last. An empty array leaves only the footer, and boards must be non-null for
     * the loop.
     */
    public void showBoards(Board[] boards) {
        this.boards = boards;
        ViewGroup container = this.container;

        Context context = getContext();

        Resources res = context.getResources();
        // The theme is read on each call, so rows keep their backgrounds until showBoards runs
        // again.
        Drawable background = res.getDrawable(ThemeManager.getInstance().darkTheme ? R.drawable.ic_item_dark_background : R.drawable.ic_item_light_background);
        Drawable alternateBackground = res.getDrawable(ThemeManager.getInstance().darkTheme ? R.drawable.ic_item_dark_background2 : R.drawable.ic_item_light_background2);

        this.container.removeAllViews();
        int row = 0;
        for (Board board : boards) {
            // The row keeps its board, and onClick reads it back through getBoard.
            View v = new BoardItemView(context, board);
            // Each row gets its own drawable instance from the shared constant state. Rows
            // alternate backgrounds: rows 0, 2, 4 use background and rows 1, 3, 5 use
            // alternateBackground.
            v.setBackground(((row % 2) == 0 ? background : alternateBackground).getConstantState().newDrawable());
            v.setOnClickListener(this);

            v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            container.addView(v);
            row++;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so no layout params from the container are applied during
        // inflation. It is added after the rows, so it is always the last child.
        View footer = inflater.inflate(R.layout.card_footer, null);
        this.container.addView(footer);
    }

    @Override
    public void onClick(View v) {
        // The cast holds because only BoardItemView rows are given this listener. The footer has
        // none.
        if (listener != null) listener.accept(this, ((BoardItemView) v).getBoard());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        if (state != null) {
            // The state must be the SavedState built in onSaveInstanceState. A null state skips
            // even the super call.
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // A null or empty saved list leaves the current rows and the restored flag untouched.
            if (ss.boards != null && ss.boards.length > 0) {
                showBoards(ss.boards);
                scrollView.scrollTo(0, ss.scrollY);

                restored = true;
            }

        }
    }

    @Override
    public Parcelable onSaveInstanceState() {

        // Each save clears the flag, so it reports only the most recent restore.
        restored = false;

        // While no boards are shown, boards is saved as null and the restore keeps the rows.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.boards = getBoards();
        ss.scrollY = scrollView.getScrollY();
        return ss;
    }

    /**
     * The fields are written as a JSON string and then an int, and the Parcel constructor reads
     * them back in that same order. If reading or parsing throws, the error is logged, boards
     * stays null and scrollY stays 0, so the restore redraws nothing.
     */
    public static class SavedState extends BaseSavedState {
        Board[] boards;
        int scrollY;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            try {
                boards = new Gson().fromJson(in.readString(), Board[].class);
                scrollY = in.readInt();
            } catch (Exception e) {
                AppLog.error(this.toString(), e.getMessage(), e);
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(new Gson().toJson(boards));
            out.writeInt(scrollY);
        }

        /**
         * Parcel-side factory for this state. createFromParcel goes through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
