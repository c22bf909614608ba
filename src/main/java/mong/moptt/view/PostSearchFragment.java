/*
 * Provides a search panel for posts on one board. Title, author and push buttons pick the search
 * type, and typing schedules a short-delay background search whose results fill the suggestion
 * list. Pressing Enter or tapping a suggestion reports the choice through listener. newInstance
 * arguments supply the initial word, type, board, trending flag and push button visibility, and
 * saved state can later override the word and type. Each search runs in a new SearchTask that
 * calls MoPttService.searchPosts and posts results back to the view, dropping them if the type has
 * changed. Push mode shows fixed preset counts and never searches.
 */
package mong.moptt.view;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import app.ansi.DialogHelper;
import app.ansi.ForwardConfirmListener;
import app.ansi.AppLog;
import app.ansi.ThemeManager;

import java.util.regex.Pattern;

import mong.moptt.ListTypes;
import mong.moptt.ptt.PostSearchType;
import mong.moptt.ptt.PttClientManager;
import mong.moptt.service.MoPttService;
import mong.moptt.service.ServiceException;

public class PostSearchFragment extends Fragment {
    public static String PARAM_BOARD_NAME = "PARAM_BOARD_NAME";
    public static String PARAM_SEARCH_TYPE = "PARAM_SEARCH_TYPE";
    public static String PARAM_SEARCH_WORD = "PARAM_SEARCH_WORD";
    public static String PARAM_SHOW_TRENDING_SUGGESTION = "PARAM_SHOW_TRENDING_SUGGESTION";
    public static String PARAM_LIST_TYPE = "PARAM_LIST_TYPE";

    private String boardName;
    private View titleButton;
    private View authorButton;
    private View pushButton;
    private EditText searchEdit;
    private View selectedButton;
    public ForwardConfirmListener listener;
    int defaultInputType;
    private SuggestionAdapter adapter;
    private final long searchDelay = 200L;
    private long lastInputTime = 0L;
    /**
     * afterTextChanged posts this after searchDelay, and every onTextChanged removes pending
     * copies. The time check also stops a stale post from searching. For example, an edit at 1000
     * ms sets lastInputTime to 1000, so the run near 1200 ms searches.
     */
    private Runnable searchRunnable = () -> {
        // Only search once the user has stopped typing for the delay
        if (System.currentTimeMillis() >= lastInputTime + searchDelay) {
            startSearch();
        }
    };
    private PostSearchType searchType = PostSearchType.Title;
    private String[] suggestions = new String[0];
    private boolean showTrending = true;

    private void updatePushButtonVisibility(int listType) {
        // The push button shows only for post lists whose 0x40 bit is clear. Any other list type
        // hides it entirely.
        if (ListTypes.isPostList(listType) && (listType & 0x40) == 0) {
            pushButton.setVisibility(View.VISIBLE);
            return;
        }
        pushButton.setVisibility(View.GONE);
    }

    public static PostSearchFragment newInstance(String boardName, PostSearchType searchType, String searchWord,
                                                 boolean showTrending, int listType) {
        PostSearchFragment fragment = new PostSearchFragment();
        Bundle args = new Bundle();
        // Title and None are left out, and onViewCreated reads a missing type as Title, so both
        // come back as Title. The type is stored by ordinal, so reordering the enum constants
        // changes what stored values mean.
        if (searchType != null && searchType != PostSearchType.None && searchType != PostSearchType.Title) {
            args.putInt(PARAM_SEARCH_TYPE, searchType.ordinal());
        }
        if (searchWord != null) {
            args.putString(PARAM_SEARCH_WORD, searchWord);
        }
        args.putString(PARAM_BOARD_NAME, boardName);
        args.putBoolean(PARAM_SHOW_TRENDING_SUGGESTION, showTrending);
        args.putInt(PARAM_LIST_TYPE, listType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Selects the button for searchType through performClick, so the click handler sets input
     * type, hint and searchType itself. The search follows here because the handler searches only
     * on a type change. Push keeps the presets the handler sets.
     */
    private void applySearchType() {
        switch (searchType) {
            case Author:
                authorButton.performClick();
                break;
            case Push:
                pushButton.performClick();
                break;
            default:
                titleButton.performClick();
                break;
        }
        if (searchType != PostSearchType.Push) {
            startSearch();
        }
    }

    private void updateSuggestions(String[] results) {
        // Null becomes an empty array, so getCount returns 0. The adapter reads this field
        // directly, so swapping the array and notifying is enough to refresh the list.
        suggestions = results == null ? new String[0] : results;
        adapter.notifyDataSetChanged();
    }

    private void startSearch() {
        // An AsyncTask can execute only once, so each search creates a new task.
        new SearchTask().execute(new String[0]);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, so fields such as boardName and
        // listener persist while the views are rebuilt in onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view must be a TouchCaptureFrameLayout, because the next line casts it to one.
        final View view = inflater.inflate(2131558498, container, false);
        // Tapping outside the search box hides the keyboard
        ((TouchCaptureFrameLayout) view).setOnInterceptTouchListener((v, event) -> {
            // Only a touch-down while the box has focus is checked. Touches inside the edit box or
            // inside the second view found below keep the focus and the keyboard.
            if (event.getAction() == MotionEvent.ACTION_DOWN && searchEdit.isFocused()) {
                Rect editRect = new Rect();
                searchEdit.getGlobalVisibleRect(editRect);
                Rect excludedRect = new Rect();
                view.findViewById(2131361965).getGlobalVisibleRect(excludedRect);
                if (!editRect.contains((int) event.getRawX(), (int) event.getRawY())
                        && !excludedRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    searchEdit.clearFocus();
                    ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            // Returning false leaves the touch unconsumed, so child views still receive it.
            return false;
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onViewStateRestored reads both values back after onViewCreated has applied the
        // arguments.
        outState.putString(PARAM_SEARCH_WORD, getSearchWord());
        outState.putInt(PARAM_SEARCH_TYPE, getSearchType().ordinal());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ThemeManager.getInstance().backgroundColor);
        searchEdit = (EditText) view.findViewById(2131362326);
        titleButton = view.findViewById(2131362718);
        authorButton = view.findViewById(2131361902);
        pushButton = view.findViewById(2131362028);
        if (getArguments() != null) {
            String searchWord = getArguments().getString(PARAM_SEARCH_WORD);
            if (searchWord != null) {
                searchEdit.setText(searchWord);
            }
            searchType = PostSearchType.valueOf(getArguments().getInt(PARAM_SEARCH_TYPE, PostSearchType.Title.ordinal()));
            boardName = getArguments().getString(PARAM_BOARD_NAME);
            showTrending = getArguments().getBoolean(PARAM_SHOW_TRENDING_SUGGESTION, true);
            // If no list type argument was given, getInt returns 0.
            updatePushButtonVisibility(getArguments().getInt(PARAM_LIST_TYPE));
        }
        // The original input type is captured before any button click changes it, because title
        // and author searches restore it.
        defaultInputType = searchEdit.getInputType();

        searchEdit.setOnKeyListener((v, keyCode, event) -> {
            // Acting only on ACTION_UP handles each Enter press once.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                if (searchType == PostSearchType.Push) {
                    try {
                        // A push search needs an integer count. Invalid text shows a message and
                        // returns false, leaving the key unconsumed and the listener unnotified.
                        Integer.parseInt(searchEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        DialogHelper.showMessage(getActivity(),
                                "\u4f60\u8f38\u5165\u7684\u63a8\u6587\u6578\u76ee\u683c\u5f0f\u932f\u8aa4\u56c9\uff01",
                                "\u5509\u5440\uff01", 1);
                        return false;
                    }
                }
                if (listener != null) {
                    listener.onConfirm(this);
                }
                return true;
            }
            return false;
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Push mode never searches on typing, so its preset suggestions stay in place.
                if (searchType != PostSearchType.Push) {
                    lastInputTime = System.currentTimeMillis();
                    String text = searchEdit.getText().toString();
                    if (!text.isEmpty()) {
                        // Wait while the text still ends with Zhuyin symbols or tone marks
                        if (Pattern.compile("[\\u3105-\\u3129\\u02CA\\u02C7\\u02CB\\u02D9]$").matcher(text).find()) {
                            AppLog.debug(PostSearchFragment.this.getClass().getSimpleName(), "current text: " + text);
                            return;
                        }
                        // Non-empty text schedules a delayed search. Empty text searches at once,
                        // which returns trending results unless SearchTask finds trending
                        // disabled.
                        searchEdit.postDelayed(searchRunnable, searchDelay);
                        return;
                    }
                    startSearch();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // onTextChanged runs before afterTextChanged for the same edit. Its
                // removeCallbacks therefore cancels the older post, and only the one scheduled for
                // this edit remains.
                String current = searchEdit.getText().toString();
                try {
                    // Empty text and a lone "-" count as partial numbers, so a negative count can
                    // still be typed. Any other non-integer text disables the push button and
                    // switches a push search back to title.
                    if (!current.isEmpty() && !current.equals("-")) {
                        Integer.parseInt(current);
                    }
                    pushButton.setEnabled(true);
                } catch (NumberFormatException e) {
                    if (searchType == PostSearchType.Push) {
                        titleButton.performClick();
                    }
                    pushButton.setEnabled(false);
                }
                searchEdit.removeCallbacks(searchRunnable);
            }
        });

        View.OnClickListener onSearchTypeClick = v -> {
            boolean typeChanged = false;
            // A change is counted only when moving from a different selected button. The first
            // click, when selectedButton is null, does not search here, so applySearchType runs
            // that search itself.
            if (selectedButton != null && selectedButton != v) {
                selectedButton.setSelected(false);
                updateSuggestions(null);
                // Clearing lastInputTime and the pending runnable stops a search queued for the
                // old type.
                lastInputTime = 0L;
                searchEdit.removeCallbacks(searchRunnable);
                typeChanged = true;
            }
            v.setSelected(true);
            boolean isTextSearch = v == titleButton || v == authorButton;
            // The client for this activity's task decides the input type: site type 1 allows
            // signed numbers, and any other site type allows only unsigned ones.
            int siteType = PttClientManager.getPttClient(getActivity().getTaskId()).getSiteType();
            searchEdit.setInputType(isTextSearch ? defaultInputType
                    : siteType == 1 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    : InputType.TYPE_CLASS_NUMBER);
            searchEdit.setHint(isTextSearch ? "\u641c\u5c0b"
                    : "\u7be9\u9078\u63a8\u6587\u6578 (<0\u5247\u7be9\u9078\u5653\u6587\u6578)");
            if (v == titleButton) {
                searchType = PostSearchType.Title;
                if (typeChanged) {
                    startSearch();
                }
            } else if (v == authorButton) {
                searchType = PostSearchType.Author;
                if (typeChanged) {
                    startSearch();
                }
            } else {
                searchType = PostSearchType.Push;
                // The preset push counts include negative values, matching the hint. Tapping one
                // confirms it through the item click handler.
                updateSuggestions(new String[]{"99", "50", "10", "1", "-5", "-50"});
            }
            searchEdit.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
            selectedButton = v;
        };
        titleButton.setOnClickListener(onSearchTypeClick);
        authorButton.setOnClickListener(onSearchTypeClick);
        pushButton.setOnClickListener(onSearchTypeClick);

        adapter = new SuggestionAdapter(getActivity());
        ListView suggestionList = (ListView) view.findViewById(2131362344);
        suggestionList.setAdapter(adapter);
        suggestionList.setOnItemClickListener((parent, itemView, position, id) -> {
            String item = adapter.getItem(position);
            // setText fires the text watchers, which may schedule a search, before the listener is
            // notified.
            searchEdit.setText(item);
            if (listener != null) {
                listener.onConfirm(this);
            }
        });
        // This runs last, after all click listeners are attached, so performClick reaches
        // onSearchTypeClick.
        applySearchType();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onViewCreated, so the saved word and type override the arguments, and
        // applySearchType runs a second time. An empty saved word leaves the current text
        // unchanged.
        if (savedInstanceState != null) {
            String searchWord = savedInstanceState.getString(PARAM_SEARCH_WORD, "");
            if (!searchWord.isEmpty()) {
                searchEdit.setText(searchWord);
            }
            searchType = PostSearchType.valueOf(savedInstanceState.getInt(PARAM_SEARCH_TYPE, PostSearchType.Title.ordinal()));
            applySearchType();
        }
    }

    public PostSearchType getSearchType() {
        return searchType;
    }

    public String getSearchWord() {
        EditText edit = this.searchEdit;
        if (edit != null) {
            return edit.getText().toString();
        }
        // Before the view exists the word is empty. This lets onSaveInstanceState and SearchTask
        // call this method safely.
        return "";
    }

    /**
     * The suggestions array is passed to super, but getItem and getCount read the field, so later
     * replacements of the array are seen.
     */
    class SuggestionAdapter extends ArrayAdapter {

        public SuggestionAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, suggestions);
        }

        @Override
        public String getItem(int position) {
            return suggestions[position];
        }

        @Override
        public int getCount() {
            return suggestions.length;
        }
    }

    class SearchTask extends AsyncTask<String, Void, Void> {
        String keyword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The keyword is read on the main thread before doInBackground starts. The background
            // search then uses this trimmed snapshot.
            keyword = getSearchWord().trim();
        }

        private void applyResults(String[] results) {
            updateSuggestions(results);
        }

        void postResults(final String[] results) {
            // If the view has been destroyed, the results are discarded.
            if (getView() == null) {
                return;
            }
            getView().post(() -> applyResults(results));
        }

        /**
         * searchType is the type captured when the request started, not the current one.
         */
        private void onSearchResult(PostSearchType searchType, Object result, String[] data) {
            // Ignore results of a search type that is no longer selected
            if (searchType != getSearchType()) {
                return;
            }
            postResults(data);
        }

        protected Void search(String... params) {
            try {
                String keyword = this.keyword;

                // An empty keyword with trending disabled clears the suggestions without calling
                // the service.
                if (keyword.isEmpty() && !showTrending) {
                    postResults(null);
                    return null;
                }

                // The type is copied before the asynchronous call, so the callback compares the
                // type at request time with the one currently selected.
                PostSearchType searchType = PostSearchFragment.this.searchType;
                MoPttService.getInstance().searchPosts(boardName, keyword, searchType,
                        (result, data) -> onSearchResult(searchType, result, (String[]) data));
            } catch (ServiceException e) {
                // A service failure is only printed, and the current suggestions stay as they are.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return search(params);
        }
    }
}
