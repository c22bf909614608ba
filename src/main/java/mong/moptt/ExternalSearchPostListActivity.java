package mong.moptt;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.ptt.BrowseController;
import app.connect.ConnectionConfig;

import app.ansi.AppLog;
import app.ansi.ArgHolder;
import app.ansi.ContextWorker;
import app.ansi.DialogHelper;
import app.ansi.Result;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PostSearchType;
import mong.moptt.ptt.PttClient2;

/**
 * Search in a board
 */
public class ExternalSearchPostListActivity extends SearchPostListActivity {
    final String TAG = "ExternalSearchPostListActivityt";
    private final String EXTRA_TITLE = "title";
    private final String EXTRA_FORCE_WEB_SEARCH = "forceWebSearch";
    boolean forceWebSearch = false;
    boolean restored = false;

    protected void restoreListState(Bundle savedInstanceState) {

    }

    private void handleIntent(Intent intent) {
        // from URL
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String uriPath = uri.toString().substring(uri.getScheme().length() + 3);
            String[] segs = uriPath.split("/");
            if (segs.length != 3) {
                finish();
                return;
            }
            if (!"search".equalsIgnoreCase(segs[0])) {
                finish();
                return;
            }
            boardName = segs[1];
            keyword = segs[2];

            if (TextUtils.isEmpty(boardName) || TextUtils.isEmpty(keyword)) {
                finish();
                return;
            }

            try {
                keyword = URLDecoder.decode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
            searchType2 = PostSearchType.Title;
            forceWebSearch = intent.getBooleanExtra(EXTRA_FORCE_WEB_SEARCH, false);
            listType = hasLoginCredentials() && !forceWebSearch ? 18 : 82;
            intent.putExtra("fromExternal", true);

            searchBoard(boardName);

        } else {
            finish();
        }
    }

    boolean hasLoginCredentials() {
        AppSettings gs = App.getInstance().getPreferences();
        return !TextUtils.isEmpty(gs.getUsername(1)) &&
            !TextUtils.isEmpty(gs.getPassword(1));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.post_list_external_search;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setAutoLoginEnabled(false);

        handleIntent(getIntent());

        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        TextView textView = (TextView) findViewById(R.id.moptt_label);
        textView.setText("Mo PTT - " + boardName);

        findViewById(R.id.searchView).setVisibility(View.GONE);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            title = title.replaceAll("[\u0000-\u001f]", ""); // remove weird characters
            titleView.setText(title);
        }

        postListView.setContextMenuEnabled(false);
    }

    @Override
    protected void loadBoardData() {
        showSimpleProgress("在 " + boardName + " 搜尋 \"" + keyword + "\" ...");
        postListView.clear();
        // The web search (82) runs on the web client, as after a guest login.
        getPttController().setForeground(listType == 82);
        new ContextWorker(getSessionState(), this) {

            @Override
            protected void compute(ArgHolder outputtingValue) {
                AppSettings ws = App.getInstance().getPreferences();
                try {
                    if (getSession() instanceof BrowseController) {
                        ((BrowseController) getSession()).switchServer(5);
                    } else {
                        ((EmailVerifyPage) getSession()).setConnectionConfig(ConnectionConfig.create(1, mong.moptt.SettingsExtKt.getConnectionType(ws)));
                        String errStr = ((EmailVerifyPage) getSession()).login(
                                ws.getUsername(1),
                                ws.getPassword(1),
                                false,
                                PttClient2.CallbackWrapper.of(false));
                        if (errStr != null) {
                            outputtingValue.setValue(errStr);
                            return;
                        }
                    }
                    // isBoardAccessible: the web client asks the web site, the BBS client the BBS
                    if (((EmailVerifyPage) getSession()).isBoardAccessible(ExternalSearchPostListActivity.this.boardName)) {
                        ((EmailVerifyPage) getSession()).enterBoard(ExternalSearchPostListActivity.this.boardName);
                    } else {
                        outputtingValue.setValue("找不到看板 " + ExternalSearchPostListActivity.this.boardName);
                    }
                } catch (Exception e) {
                    outputtingValue.setValue("伺服器沒有回應，請稍候再重試一次");
                }
            }

            @Override
            protected void onResult(Result result) {
                ExternalSearchPostListActivity.this.dismissProgress();
                if (result.getError() == null) {
                    final String errrMsg = (String) result.getValue();
                    if (errrMsg == null) {
                        ExternalSearchPostListActivity.super.loadBoardData();
                        return;
                    }
                    DialogHelper.showMessageWithListener(ExternalSearchPostListActivity.this, errrMsg, "Mo PTT 文章搜尋", 1,
                            this::onErrorDismissed);
                }
            }

            private void onErrorDismissed(DialogInterface dialog, int whichButton) {
                ExternalSearchPostListActivity.this.finish();
            }
        }.execute2();
    }

    @Override
    protected void readIntentArgs(Bundle args) {
    }

    void searchBoard(String boardName) {
    }

    @Override
    protected void onLayoutRefresh() {

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing()) {
            getSessionState().disconnect(true);
            finishTask();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {AppLog.verbose("ExternalSearchPostListActivityt", "onRestoreInstanceState");
        restored = true;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (!restored && !isInitialized())
            setAutoLoginEnabled(false);
        else
            setAutoLoginEnabled(true);

        super.onResume();
    }

}
