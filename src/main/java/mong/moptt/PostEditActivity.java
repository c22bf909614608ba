package mong.moptt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ansi.ArgHolder;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.Result;
import app.ansi.WatchTimeoutException;

import mong.moptt.ptt.EditingPost;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PostEditPageState;
import mong.moptt.ptt.PostTypes;

/**
 * Editor for a new post or mail, a reply and an edit of an own post (request 4081 from the post
 * list, 4093 from the post content). Extras: editType (a PostTypes value: 5 new post, 6 new mail,
 * 17 reply post, 18 reply mail, 50 reply to the author's mailbox, 9 edit), reply (the post's
 * number, -1 for none), title, receiver (mail types) and from (the calling page type).
 * The session enters the BBS editor first, which gives the quoted text of a reply or the text of
 * the post being edited. Results: RESULT_OK with data_need_reload after a post, reply or mail was
 * sent; RESULT_EDITED after an edit, so the post is reloaded in place; RESULT_CANCELED otherwise.
 */
public class PostEditActivity extends MoPttActivity {
    public static final int RESULT_EDITED = 1;

    int editType;
    PostEditPageState pageState;
    EditingPost editingPost;
    boolean entered, sending;
    ContextWorker task;

    EditText receiverInput;
    EditText titleInput;
    EditText contentInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_edit_activity);

        Intent intent = getIntent();
        editType = intent.getIntExtra("editType", 5);
        pageState = new PostEditPageState(editType);
        pageState.Reply = intent.getIntExtra("reply", -1);
        pageState.IsMailMode = PostTypes.hasFlag2(editType);
        pageState.ReplyToAuthor = editType == 50;

        ((TextView) findViewById(R.id.post_edit_type)).setText(PostTypes.getPostTypeLabel(editType));
        receiverInput = findViewById(R.id.post_edit_receiver);
        titleInput = findViewById(R.id.post_edit_title);
        contentInput = findViewById(R.id.post_edit_content);

        // The receiver is asked only for a new mail; a reply goes to the post's author.
        receiverInput.setVisibility(editType == 6 ? View.VISIBLE : View.GONE);
        String receiver = intent.getStringExtra("receiver");
        if (receiver != null) {
            receiverInput.setText(receiver);
        }
        String title = intent.getStringExtra("title");
        if (title != null) {
            titleInput.setText(PostTypes.hasFlag16(editType) && !title.startsWith("Re: ") ? "Re: " + title : title);
        }

        findViewById(R.id.post_edit_send).setOnClickListener(v -> onSend());
        findViewById(R.id.post_edit_cancel).setOnClickListener(v -> onCancel());

        enterEditor(receiver, title);
    }

    /**
     * Moves the session into the BBS editor. A new post or mail starts from the saved draft, if
     * any; a reply or an edit starts from the text the BBS puts in the editor.
     */
    private void enterEditor(final String receiver, final String title) {
        showProgressWithCancel("請稍候...", true);
        task = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                holder.setValue(((EmailVerifyPage) getSession()).enterPostEdit(pageState, title, receiver));
            }

            @Override
            protected void onResult(Result result) {
                task = null;
                dismissProgress();
                if (result.isRetryable()) {
                    finishWithCode(RESULT_CANCELED);
                    return;
                }
                if (result.getError() != null) {
                    DialogHelper.showMessageWithListener(PostEditActivity.this, result.getError().getMessage(), "唉呀！", 1,
                            (dialog, which) -> finishWithCode(RESULT_CANCELED));
                    return;
                }
                entered = true;
                editingPost = (EditingPost) result.getValue();
                pageState.EditingPost = editingPost;
                EditingPost draft = App.getInstance().getPreferences().getDraft();
                if ((editType == 5 || editType == 6) && draft != null && !draft.isBlank()) {
                    editingPost = draft;
                }
                showPost(editingPost);
            }
        };
        task.execute2();
    }

    private void showPost(EditingPost post) {
        if (post.Receiver != null && !post.Receiver.isEmpty()) {
            receiverInput.setText(post.Receiver);
        }
        // A reply keeps the "Re: " title onCreate gave it.
        if (post.Title != null && !post.Title.isEmpty() && !PostTypes.hasFlag16(editType)) {
            titleInput.setText(post.Title);
        }
        if (post.getContent() != null) {
            contentInput.setText(post.getContent());
        }
        contentInput.setSelection(0);
    }

    /**
     * Takes the text of the inputs into the post being edited, or returns an error message for
     * input the BBS would refuse: a mail without receiver, an empty title, an empty body.
     */
    String collectInput() {
        String receiver = receiverInput.getText().toString().trim();
        String title = titleInput.getText().toString().trim();
        String content = contentInput.getText().toString();
        if (editType == 6 && receiver.isEmpty()) {
            return "請輸入收件人";
        }
        // An edit keeps the post's title; the BBS does not ask for it.
        if (editType != 9 && title.isEmpty()) {
            return "請輸入標題";
        }
        if (content.trim().isEmpty()) {
            return "請輸入內容";
        }
        editingPost.Receiver = receiver;
        editingPost.Title = title;
        editingPost.Type = editType;
        editingPost.storeContent(contentInput.getText());
        editingPost.wrapLongLines();
        return null;
    }

    void onSend() {
        if (!entered || sending) {
            return;
        }
        String error = collectInput();
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        sending = true;
        showProgress(PostTypes.hasFlag2(editType) ? "寄出信件..." : "送出文章...");
        final EditingPost post = editingPost;
        task = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                ((EmailVerifyPage) getSession()).submitPost(post);
            }

            @Override
            protected void onResult(Result result) {
                task = null;
                sending = false;
                dismissProgress();
                if (result.isRetryable()) {
                    return;
                }
                if (result.getError() != null) {
                    DialogHelper.showMessage(PostEditActivity.this, result.getError().getMessage(), "唉呀！", 1);
                    return;
                }
                if (editType == 5 || editType == 6) {
                    App.getInstance().getPreferences().setDraft(null);
                }
                finishWithCode(editType == 9 ? RESULT_EDITED : RESULT_OK);
            }
        };
        task.execute2();
    }

    /**
     * Leaves the BBS editor without saving. An unsent new post or mail is kept as the draft.
     */
    void onCancel() {
        if (sending) {
            return;
        }
        if (entered && (editType == 5 || editType == 6) && collectInput() == null) {
            App.getInstance().getPreferences().setDraft(editingPost);
        }
        if (!entered) {
            finishWithCode(RESULT_CANCELED);
            return;
        }
        entered = false;
        task = new ContextWorker(getSessionState(), this) {
            @Override
            protected void compute(ArgHolder holder) throws WatchTimeoutException {
                ((EmailVerifyPage) getSession()).cancelPostEdit();
            }

            @Override
            protected void onResult(Result result) {
                task = null;
                finishWithCode(RESULT_CANCELED);
            }
        };
        task.execute2();
    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    void finishWithCode(int code) {
        Intent data = new Intent();
        data.putExtra("data_need_reload", code != RESULT_CANCELED);
        setResult(code, data);
        finish();
    }
}
