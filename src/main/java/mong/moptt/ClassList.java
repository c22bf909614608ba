/*
 * Shows a list of boards as tappable rows inside a scroll view, and passes the tapped board to the
 * public listener. setBoards rebuilds every row from the given array, alternating two
 * theme-dependent backgrounds. clear removes the rows again. When the view's state is saved, the
 * board array (as Gson JSON) and the scroll offset go into SavedState, and a restore rebuilds the
 * rows from them. restored becomes true only after a non-empty restore, and false on save or
 * clear, so callers can use isRestored to decide whether to reload.
 */
package mong.moptt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mong.moptt.core.BoardSelectListener;
import mong.moptt.core.DialogBuilderFactory;
import app.ansi.Log2;
import mong.moptt.ptt.Board;
import mong.moptt.view.BoardView;

public class ClassList extends LinearLayout implements View.OnClickListener {

	public BoardSelectListener<Board> listener;
	private Board[] boards = null;

	private ScrollView scrollView = null;
	private LinearLayout container = null;

	private boolean restored = false;

	public ClassList(Context context) {
		super(context);

		AppBootstrap.initialize();

		if (this.isInEditMode()) {
			List<Board> tmpBoards = new ArrayList<>();
			tmpBoards.add(new Board("市民廣場", "報告站長 PTT咬我"));
			tmpBoards.add(new Board("臺灣大學", "臺大, 臺大, 臺大"));
			tmpBoards.add(new Board("政治大學", "政大, 政大, 政大"));
			tmpBoards.add(new Board("大專院校", "大學, 科大, 研所"));
			tmpBoards.add(new Board("青蘋果樹", "高中, 國中, 國小"));
			tmpBoards.add(new Board("活動中心", "社團, 聚會, 團體"));
			tmpBoards.add(new Board("視聽劇場", "偶像, 音樂, 廣電"));
			tmpBoards.add(new Board("戰略高手", "遊戲, 數位, 程設"));
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated layout as a child, so container and
		// scroll are looked up inside it.
		View view = inflater.inflate(R.layout.frag_class, this);

		container = (LinearLayout) view.findViewById(R.id.container);
		scrollView = (ScrollView) view.findViewById(R.id.scroll);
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

	@SuppressWarnings("deprecation")
	public void setBoards(Board[] boards) {
		// boards must be non-null because the loop below iterates it. The same array reference is
		// what getBoards returns and what onSaveInstanceState stores.
		this.boards = boards;

		LinearLayout container = this.container;
		Context context = this.getContext();
		Resources res = context.getResources();
		Drawable background = res.getDrawable(DialogBuilderFactory.getInstance().lightTheme ?
				R.drawable.class_button_color_selector_light :
				R.drawable.class_button_color_selector_dark);
		Drawable background2 = res.getDrawable(DialogBuilderFactory.getInstance().lightTheme ?
				R.drawable.class_button_color_selector_light_2 :
				R.drawable.class_button_color_selector_dark_2);

		this.container.removeAllViews();

		int count = 0;
		for (Board board : boards) {
			BoardView boardView = new BoardView(context, board);
			// Even indices use background and odd ones background2, so rows 0, 2 and 4 share one
			// look and rows 1 and 3 the other. newDrawable from the constant state gives each row
			// its own drawable instance, so one row's pressed or selected state does not show on
			// another.
			boardView.setBackground((count % 2 == 0 ?
					background :
					background2).getConstantState().newDrawable());
			boardView.setOnClickListener(this);
			boardView.getLayoutParams();
			// -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height, so rows span
			// the container and size to their content.
			boardView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			container.addView(boardView);
			count++;
		}

		// Add extra large margin at the end
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The margin view is added after all rows, so it is always the last child and leaves space
		// below the final board.
		View margin = inflater.inflate(R.layout.extra_large_margin, null);
		this.container.addView(margin);
	}

	/**
	 * Only BoardView rows register this listener, so the cast holds. A tap is ignored while
	 * listener is null.
	 */
	public void onClick(View view) {
		if (listener != null) {
			Board tmpBoard = ((BoardView) view).getBoard();
			listener.onSelected(this, tmpBoard);
		}
	}

	/**
	 * A null state returns without calling super. Any other state must be the SavedState built by
	 * onSaveInstanceState, or the cast throws.
	 */
	public void onRestoreInstanceState(Parcelable state) {
		if (state == null) {
			return;
		}

		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		// A missing or empty saved board array leaves the view untouched and restored false.
		if (savedState.boards != null && savedState.boards.length > 0) {
			this.setBoards(savedState.boards);
			// The scroll offset is applied right after the rows are re-added, so the saved
			// position refers to the same content.
			scrollView.scrollTo(0, savedState.scrollY);
			restored = true;
		}
	}

	/**
	 * restored is reset before saving. When no boards were set, null is returned and the super
	 * state is dropped, so a later restore does nothing.
	 */
	public Parcelable onSaveInstanceState() {
		restored = false;
		Parcelable superState = super.onSaveInstanceState();
		if (this.getBoards() == null) {
			return null;
		}

		SavedState savedState = new SavedState(superState);
		savedState.boards = this.getBoards();
		savedState.scrollY = scrollView.getScrollY();

		return savedState;
	}

	/**
	 * Parcel layout is the boards as one JSON string followed by scrollY, and the private
	 * constructor reads them in that same order.
	 */
	public static class SavedState extends BaseSavedState {

		Board[] boards;
		int scrollY;

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}};

		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(new Gson().toJson(boards));
			out.writeInt(scrollY);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			try {
				// If the JSON cannot be parsed, the exception is logged and boards stays null with
				// scrollY 0, so onRestoreInstanceState skips the rebuild.
				boards = new Gson().fromJson(in.readString(), Board[].class);
				scrollY = in.readInt();
			} catch (Exception e) {
				Log2.exception(this.toString(), e.getMessage(), e);
			}
		}
	}
}
