/*
 * Builds a themed search dialog in which three tabs choose between title, author and push-count
 * search. Each tab also sets the keyword field's input type and whether the hint shows. Either the
 * positive button or Enter in the field hands this object to searchListener, which reads
 * searchType and getKeyword. While the keyword cannot be read as an integer, the push tab is
 * disabled, and if it was selected, the title tab is selected instead. searchMode decides whether
 * push counts may be negative and which hint is shown.
 */
package mong.moptt.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ansi.DialogHelper;
import app.ansi.ForwardConfirmListener;
import app.ansi.ThemeManager;
import app.ansi.ValueHolder;

import mong.moptt.ListTypes;
import mong.moptt.R;
import mong.moptt.ptt.PostSearchType;

public class PostSearchDialog {

    androidx.appcompat.app.AlertDialog dialog;

    public ForwardConfirmListener searchListener;

    Context context;
    EditText keywordField;
    TextView hintText;
    View titleTab;
    View authorTab;
    View pushTab;

    /**
     * 1 allows signed numbers for push search; 2 allows unsigned numbers only and uses the other
     * hint text.
     */
    int searchMode = 1;

    public PostSearchType searchType;
    View selectedButton;
    /**
     * Input type from the layout, restored whenever the title or author tab is chosen.
     */
    int defaultInputType;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public PostSearchDialog(Context context) {
        this.context = context;

        // Receives the inflated root view from createDialog, so the views below can be looked up
        // in it.
        ValueHolder rootView = new ValueHolder(null);
        androidx.appcompat.app.AlertDialog.Builder builder = ThemeManager.getInstance().createDialog(
                context, R.layout.post_search_dialog, rootView);
        View root = (View) rootView.value;

        builder.setTitle("搜尋");
        builder.setIcon(null);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (searchListener != null) {
                    searchListener.onConfirm(PostSearchDialog.this);
                }
            }
        });
        dialog = builder.create();

        keywordField = (EditText) root.findViewById(
                R.id.search_dialog_text);

        defaultInputType = keywordField.getInputType();

        keywordField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts on key release only. In push mode a non-integer, such as "abc", shows an
                // error and returns false without notifying the listener, while "-3" passes.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (searchType == PostSearchType.Push) {
                        try {
                            Integer.parseInt(keywordField.getText().toString());
                        } catch (NumberFormatException e) {
                            DialogHelper.showMessage(
                                    PostSearchDialog.this.context,
                                    "你輸入的推文數目格式錯誤囉！", "唉呀！",
                                    Toast.LENGTH_LONG);
                            return false;
                        }
                    }

                    if (searchListener != null) {
                        searchListener.onConfirm(PostSearchDialog.this);
                    }

                    return true;
                }
                return false;
            }
        });
        keywordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String keyword = getKeyword();

                try {
                    // An empty field and a lone "-" count as acceptable, so clearing the field or
                    // starting a negative number does not disable the push tab. For example, "12a"
                    // disables it.
                    if (!keyword.isEmpty()) {
                        if (!keyword.equals("-")) {
                            Integer.parseInt(keyword);
                        }
                    }
                    pushTab.setEnabled(true);
                } catch (NumberFormatException e) {
                    /*
                     * ignore number format exception. this line only implies
                     * the text in keyword edittext is not a valid number
                     */
                    if (searchType == PostSearchType.Push) {
                        // Moves off the push tab so searchType never stays Push with a non-numeric
                        // keyword.
                        titleTab.performClick();
                    }
                    pushTab.setEnabled(false);
                }
            }
        });

        // These lookups must happen before performClick below, because the tab listener uses
        // hintText and the tabs.
        hintText = (TextView) root.findViewById(R.id.search_dialog_hint);
        titleTab = root.findViewById(R.id.search_tab_title);
        authorTab = root.findViewById(R.id.search_tab_author);
        pushTab = root.findViewById(R.id.search_tab_push);

        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((selectedButton != null) && (selectedButton != v)) {
                    selectedButton.setSelected(false);
                }

                v.setSelected(true);

                boolean isCharKeywordNeeded = v == titleTab
                        || v == authorTab;

                // Title and author use the layout's input type. Push uses numbers, signed only
                // when searchMode is 1.
                keywordField.setInputType(isCharKeywordNeeded ? defaultInputType
                        : (searchMode == 1 ? InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_SIGNED
                                : InputType.TYPE_CLASS_NUMBER));

                hintText.setVisibility(isCharKeywordNeeded ? View.INVISIBLE
                        : View.VISIBLE);

                if (v == titleTab) {
                    searchType = PostSearchType.Title;
                } else if (v == authorTab) {
                    searchType = PostSearchType.Author;
                } else {
                    searchType = PostSearchType.Push;
                }

                keywordField.requestFocus();
                selectedButton = v;
            }
        };

        titleTab.setOnClickListener(l);
        authorTab.setOnClickListener(l);
        pushTab.setOnClickListener(l);

        // Runs the tab listener once so the dialog opens in title search with the default input
        // type and the hint hidden.
        titleTab.performClick();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public String getKeyword() {
        return keywordField.getText().toString();
    }

    /**
     * Only the hint changes now; the new input type applies the next time a tab is clicked.
     */
    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
        hintText.setText(searchMode == 2 ? "搜尋推文數高於指定數量的文章" :
                "搜尋推文數高於指定數量 (<0則搜噓文數) 的文章");
    }

    public void show() {
        // Selecting the whole previous keyword lets new typing replace it.
        keywordField.setSelection(0, keywordField.getText().length());
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
        // Applied after show, once the dialog window exists.
        ThemedAlertDialogBuilder.applyDialogTheme(dialog);
    }

    public void updatePushTabVisibility(int dataType) {
        // The push tab is hidden for non-post lists and whenever the 0x40 bit of dataType is set.
        if (!ListTypes.isPostList(dataType)
                || (dataType & 0x40) != 0) {
            pushTab.setVisibility(View.GONE);
        } else {
            pushTab.setVisibility(View.VISIBLE);
        }
    }
};
