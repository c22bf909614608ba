/*
 * A layout that holds a board list, a search box, a hint label and a dismiss area, and works in
 * one of two modes. In filter mode, the default, typing filters the list's adapter directly. In
 * search mode, set through setSearchMode, input is limited to letters, digits, '-', '_' and '.',
 * and changes are only reported through changeListener, with Enter reporting a submit. The static
 * pending board name and flag let another screen mark one board as having new posts, which
 * refreshSelection applies. Saved state wraps the list's own state, and restoring it shows the
 * search box again when a filter query was saved.
 */
package mong.moptt.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ansi.CommonUtils;
import app.ansi.AppLog;
import app.ansi.PairCallback;

import mong.moptt.R;
import mong.moptt.ptt.Board;

/**
 * Board list with a search/filter input box.
 */
public class BoardListBox extends RelativeLayout implements View.OnTouchListener {
    /**
     * Static, so it is shared by every instance; it is applied to the matching board in
     * refreshSelection.
     */
    public static boolean pendingBoardFlag;
    /**
     * Cleared by clearBoards and by refreshSelection(true); while it is null, refreshSelection
     * marks no board.
     */
    public static String pendingBoardName;
    /**
     * The second argument is true when Enter is released in search mode and false for text
     * changes.
     */
    public PairCallback changeListener;
    TextView hintView;
    BoardListView boardList;
    EditText searchInput;
    View dismissArea;
    /**
     * The last text acted on; comparing against it drops repeated change events for the same text.
     */
    String lastQuery = "";
    public boolean searchMode = false;
    /**
     * True only after a restore in which the list actually reloaded saved boards; every save
     * resets it.
     */
    private boolean boardsRestored = false;

    public BoardListBox(Context context) {
        this(context, null);
    }

    private void setupViews() {
        // Making the box focusable lets focus leave the search input when the input clears its
        // focus.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        LayoutInflater mInflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.board_list_box, this, true);
        boardList = (BoardListView) findViewById(R.id.boardList);
        searchInput = (EditText) findViewById(R.id.searchInput);
        hintView = (TextView) findViewById(R.id.hint);
        dismissArea = findViewById(R.id.dismissArea);
        // Touches on the dismiss area run onTouch below, which hides the keyboard when the tap
        // lands outside the input.
        dismissArea.setOnTouchListener(this);
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Acting only on key release makes one Enter press trigger once rather than on
                // both down and up.
                if (i == KeyEvent.KEYCODE_ENTER &&
                        keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) view.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                    if (searchMode) {
                        if (changeListener != null)
                            changeListener.accept(this, true);
                    }
                    // Enter is consumed in both modes, so the EditText does not handle it as well.
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Text changes are ignored while the input is hidden; setInputVisible re-applies
                // the filter when the input is shown again.
                if (!isInputVisible()) return;
                String text = s.toString();
                if (searchMode) {
                    // A change is skipped when it is the same text, or when it is a single
                    // character and not shorter than the last query. Examples: from "" to "a", 1 ≥
                    // 0, so it is skipped; from "abc" to "a", a deletion, it is reported.
                    if ((text.length() <= 1 && (lastQuery == null || text.length() >= lastQuery.length())) || text.equals(lastQuery))  // 不定指令或抖動則略過
                        return;
                    lastQuery = text;
                    if (searchMode) {
                        if (changeListener != null)
                            changeListener.accept(this, false);
                    }
                    return;
                }
                // In filter mode, every distinct text re-filters the adapter before the listener
                // is told.
                if (!text.equals(lastQuery)) {
                    lastQuery = text;
                    ((BoardListAdapter) boardList.getInputAdapter()).filterBoards(text);
                    if (changeListener != null)
                        changeListener.accept(this, false);
                }
            }
        });
    }

    public void setSearchMode(boolean mode) {
        searchMode = mode;
        if (searchMode) {
            InputFilter keyWordFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // If any character of the inserted chunk is outside the allowed set, the whole
                    // chunk is dropped: pasting "ab c" inserts nothing. Returning null accepts the
                    // chunk unchanged.
                    for (int i = start; i < end; i++) {
                        char ch = source.charAt(i);
                        if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.') {
                            continue;
                        }
                        return "";
                    }
                    return null;
                }
            };
            // This replaces any filters the EditText already had.
            searchInput.setFilters(new InputFilter[]{keyWordFilter});
        }
    }

    public void resetSelection() {
        refreshSelection(true);
    }

    public void refreshSelection(boolean reset) {
        // Refreshes the adapter only if a visible board reports changed data, and then marks the
        // pending board.
        boardList.notifyBoardChanged();
        if (pendingBoardName != null) {
            for (Board board : boardList.getBoards()) {
                if (board.Name.equals(pendingBoardName)) {
                    board.setHasNewPost(pendingBoardFlag);
                    break;
                }
            }
        }
        // With reset false, the pending name is kept, so a later refresh marks the same board
        // again.
        if (reset) pendingBoardName = null;
    }

    public boolean isBoardsRestored() {
        return boardsRestored;
    }

    public boolean isInputVisible() {
        return searchInput.getVisibility() == VISIBLE;
    }

    public EditText getSearchInput() {
        return searchInput;
    }

    public BoardListView getBoardList() {
        return boardList;
    }

    public BoardListView getListView() {
        return boardList;
    }

    public void clearBoards() {
        boardsRestored = false;
        // Passing an empty array replaces the adapter's boards with none.
        boardList.appendBoards(new Board[0]);
        pendingBoardName = null;
    }

    public String getQuery() {
        return searchInput.getText().toString();
    }

    public void setKeyword(String keyword) {
        searchInput.setText(keyword);
    }

    public void setHint(String text) {
        hintView.setText(text);
        // The hint takes up space only when it has text; null or empty text hides it.
        hintView.setVisibility(text != null && !text.isEmpty() ? VISIBLE : GONE);
    }

    public void setInputVisible(final boolean visible) {
        // Returning early keeps a repeated call from restarting the fade.
        if (visible == isInputVisible()) return;
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(),
                visible ? android.R.anim.fade_in : android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The keyboard is requested only after the fade-in ends. When hiding, the view
                // becomes GONE only at the end, so it stays visible while it fades.
                if (visible) {
                    InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    searchInput.setVisibility(View.GONE);
                }
            }
        });
        if (visible) {
            // Text typed earlier was not applied while the input was hidden, so filter mode
            // applies it again on showing.
            if (!searchMode) {
                String filterText = searchInput.getText().toString();
                if (!CommonUtils.isNullOrEmpty(filterText))
                    ((BoardListAdapter) boardList.getInputAdapter()).filterBoards(filterText);
            }
            // Visibility changes right away, so isInputVisible is true before the animation ends.
            searchInput.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
        } else {
            searchInput.clearFocus();
            ((BoardListAdapter) getBoardList().getInputAdapter()).setSuggestedBoards(null);
        }
        searchInput.startAnimation(fadeOut);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            // The list is restored first, because the adapter's query it sets is what decides
            // whether the input is shown again.
            BoardListBoxState savedState = (BoardListBoxState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            boardList.onRestoreInstanceState(savedState.boardListState);
            String filterText = ((BoardListAdapter) boardList.getInputAdapter()).getSearchQuery();
            if (!CommonUtils.isNullOrEmpty(filterText)) {
                setInputVisible(true);
                // Because the input is already visible, this setText runs the text watcher, which
                // filters again in filter mode.
                getSearchInput().setText(filterText);
            }
            // Copies the list's flag, which is set only when saved boards were reloaded.
            boardsRestored = boardList.isBoardsRestored();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Cleared on every save, so isBoardsRestored reports only a restore that followed the
        // latest save.
        boardsRestored = false;
        Parcelable superState = super.onSaveInstanceState();
        BoardListBoxState savedState = new BoardListBoxState(superState);
        savedState.boardListState = boardList.onSaveInstanceState();
        return savedState;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (searchInput.isFocused()) {
                Rect outRect = new Rect();
                searchInput.getGlobalVisibleRect(outRect);
                // Raw coordinates are compared with the global visible rectangle, so both are in
                // screen space.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    searchInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) view.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // Returning false lets the dismiss area go on handling the touch.
        return false;
    }

    public BoardListBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoardListBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public static class BoardListBoxState extends View.BaseSavedState {
        Parcelable boardListState;

        private BoardListBoxState(Parcel in) {
            super(in);
            try {
                // The list state is read with the class loader of the list's state class; if that
                // fails, the field stays null and the error is logged.
                boardListState = in.readParcelable(BoardListView.BoardListViewState.class.getClassLoader());
            } catch (Exception ex) {
                AppLog.error(this.toString(), ex.getMessage(), ex);
            }
        }

        public BoardListBoxState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The write order here has to match the read order in the Parcel constructor.
            dest.writeParcelable(boardListState, flags);
        }

        public static final Creator<BoardListBoxState> CREATOR
                = new Creator<BoardListBoxState>() {
            public BoardListBoxState createFromParcel(Parcel in) {
                return new BoardListBoxState(in);
            }

            public BoardListBoxState[] newArray(int size) {
                return new BoardListBoxState[size];
            }
        };
    }
}
