/*
 * Wraps a themed alert dialog for writing a comment: the user picks one of three comment-type
 * buttons and types text, and the send button hands this object to submitListener. Each edit saves
 * the text as a draft in AppSettings. show then restores the static pendingText, the saved draft
 * or empty text, in that order, and puts the cursor at the end. The three type buttons share one
 * click listener that keeps a single button selected and shows its label. The constructor clicks
 * push so a type is selected from the start, and setMode(2) hides push and boo and selects arrow.
 */
package mong.moptt.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ansi.CommonUtils;
import app.ansi.ForwardConfirmListener;
import app.ansi.ThemeManager;
import app.ansi.ValueHolder;

import mong.moptt.AppSettings;
import mong.moptt.R;
import mong.moptt.ptt.CommentVoteType;

public class PostDialog {
    AlertDialog dialog;
    private View dialogView;
    EditText contentInput;
    ViewGroup typeContainer;
    CommentTypeButton pushButton;
    CommentTypeButton booButton;
    CommentTypeButton arrowButton;
    TextView typeLabel;
    CommentTypeButton selectedType;
    int mode = 1;
    AppSettings settings;
    public ForwardConfirmListener submitListener;

    public PostDialog(Context context) {
        settings = new AppSettings(context);
        ValueHolder<View> dialogViewHolder = new ValueHolder<>(null);
        AlertDialog.Builder builder = ThemeManager.getInstance().createDialog(context, R.layout.view_dialog_post, dialogViewHolder);
        dialogView = dialogViewHolder.value;
        builder.setTitle("推文");
        builder.setIcon(null);

        builder.setPositiveButton("送出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (submitListener != null) {
                    submitListener.onConfirm(PostDialog.this);
                }
            }

        });

        dialog = builder.create();
        View.OnClickListener onTypeClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Clicking the button that is already selected does nothing. Otherwise the old
                // selection is cleared before the new button is marked and its label is shown.
                if (v == selectedType)
                    return;
                if (selectedType != null)
                    selectedType.setSelected(false);
                v.setSelected(true);
                typeLabel.setText(((CommentTypeButton) v).getTypeLabel());
                selectedType = (CommentTypeButton) v;
            }

        };

        typeContainer = dialogView.findViewById(R.id.layout_type_container);
        pushButton = dialogView.findViewById(R.id.button_push);
        booButton = dialogView.findViewById(R.id.button_boo);
        arrowButton = dialogView.findViewById(R.id.button_arrow);
        typeLabel = dialogView.findViewById(R.id.text_view_comment_type_label);
        contentInput = dialogView.findViewById(R.id.edit_text_comment);
        contentInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Saves on any non-empty text, and also when characters were removed (before > 0),
                // so clearing the field stores an empty draft instead of keeping stale text. The
                // setText calls in show also pass through here.
                if (contentInput.getText().length() > 0 || before > 0) {
                    settings.setCommentDraft(contentInput.getText().toString());
                }
            }

            public void afterTextChanged(Editable editable) {

            }
        });
        pushButton.setOnClickListener(onTypeClickListener);
        booButton.setOnClickListener(onTypeClickListener);
        arrowButton.setOnClickListener(onTypeClickListener);

        // A real click runs the shared listener, so selectedType and typeLabel start out filled;
        // the Push fallback in getCommentType applies only to a null selection.
        pushButton.performClick();

    }

    public CommentVoteType getCommentType() {
        return selectedType == null ? CommentVoteType.Push : selectedType.getCommentType();
    }

    /**
     * Mode 2 hides push and boo and selects arrow. Any other value shows them again but keeps the
     * type that is currently selected.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 2) {
            pushButton.setVisibility(View.GONE);
            booButton.setVisibility(View.GONE);
            arrowButton.performClick();
        } else {
            pushButton.setVisibility(View.VISIBLE);
            booButton.setVisibility(View.VISIBLE);
        }
    }

    public String getContent() {
        return contentInput.getText().toString();
    }

    public void setContent(String content) {
        contentInput.setText(content);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public EditText getInput() {
        return contentInput;
    }

    public void setCancelListener(View.OnClickListener onClickListener) {
        dialogView.findViewById(R.id.button_cancel).setOnClickListener(onClickListener);
    }

    public void setConfirmListener(View.OnClickListener onClickListener) {
        dialogView.findViewById(R.id.button_confirm).setOnClickListener(onClickListener);

    }

    public void show() {
        // Set before show so the keyboard opens with the dialog and the window pans rather than
        // resizing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        ThemedAlertDialogBuilder.applyDialogTheme(dialog);

        // Applied after show and after the theme, to stretch the dialog to full width with wrapped
        // height.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        // pendingText takes priority over the saved draft, and a null draft leads to empty text.
        if (!CommonUtils.isNullOrEmpty(pendingText)) {
            contentInput.setText(pendingText);
        } else if (settings.getCommentDraft() != null) {
            contentInput.setText(settings.getCommentDraft());
        } else {
            contentInput.setText("");
        }
        contentInput.setSelection(contentInput.getText().length());
    }

    /**
     * Static, so text placed here is offered to the next dialog shown, ahead of the saved draft.
     */
    public static String pendingText = "";
}
