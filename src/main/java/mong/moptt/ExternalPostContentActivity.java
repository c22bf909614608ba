package mong.moptt;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mong.moptt.ptt.Post;

/**
 * Open a PTT post url directly in MoPTT
 */
public class ExternalPostContentActivity extends PostContentActivity {
    /**
     * Bundle key under which the post title is saved and restored.
     */
    static final String AUTHOR_VISIBILITY_KEY =
            ExternalPostContentActivity.class.getName() + ".authorVisibility";
    /**
     * Title from the last applyPostInfo call or the restored state; null until either happens.
     */
    String authorTitle = null;

    private void processIntent(Intent intent) {

        // from URL
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String url;
            if (uri.getScheme().equalsIgnoreCase("ptt") ||
                    uri.getScheme().equalsIgnoreCase("moptt")) {

                String uriPath = uri.toString().substring(uri.getScheme().length() + 3);
                String[] segs = uriPath.split("/");
                if (segs.length != 3) {
                    finish();
                    return;
                }
                if (!"post".equalsIgnoreCase(segs[0])) {
                    finish();
                    return;
                }

                String boardName = segs[1];
                String postId = segs[2];

                if (TextUtils.isEmpty(boardName) || TextUtils.isEmpty(postId)) {
                    finish();
                    return;
                }

                url = "https://www.ptt.cc/bbs/" + boardName + "/" + postId + ".html";
                openExternalPost(boardName, url);
            } else {
                url = uri.toString();
                Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                // If this activity is the resolved handler, the URL carries the from=moptt marker
                // and more than one app can open it, a chooser opens the plain URL and this
                // activity finishes.
                ActivityInfo activityInfo = testIntent.resolveActivityInfo(getPackageManager(), 0);
                if (activityInfo.name.endsWith("ExternalPostContentActivity")
                        && url.endsWith("from=moptt")
                        && getPackageManager().queryIntentActivities(testIntent, 0).size() > 1) {
                    Intent openIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url.substring(0, url.length() - 11)));
                    startActivity(Intent.createChooser(openIntent, "開啟網頁版文章"));
                    finish();
                    return;
                }

                // The lazy group stops at the first slash after /bbs/, capturing the board name.
                // Without a match, no event is logged, but the post is still set below.
                Pattern pattern =
                        Pattern.compile(Pattern.quote("https://www.ptt.cc/bbs/") + "(.*?)/");
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    String group = matcher.group(1);
                    openExternalPost(group, url);
                }
            }

            // Set post
            Bundle bundle = intent.getExtras();
            // The intent's own extras are reused when present and written back, carrying a post
            // whose only field is the URL.
            if (bundle == null) bundle = new Bundle();
            bundle.putInt("type", 13);
            Post post = new Post();
            post.URL = url;
            bundle.putString("post", post.toJson());
            intent.putExtras(bundle);
            MoPttActivity.onSaveExtras(bundle, getClass().getSimpleName(), "processIntent");

        } else {
            finish();
        }
    }

    @Override
    protected void applyPostInfo(Post post) {
        super.applyPostInfo(post);

        // Set post title
        this.authorTitle = post.Title;
    }

    void openExternalPost(String boardName, String url) {

        Bundle bundle = new Bundle();
        bundle.putString("board_name", boardName);
        bundle.putString("url", url);
        getAnalytics().logEvent("open_from_external", bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Auto-login is off, and processIntent runs before super.onCreate so the post extras are
        // already on the intent. A finish() inside it still lets super.onCreate run.
        setAutoLoginEnabled(false);

        processIntent(getIntent());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.post_open_external;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String postTitle = savedInstanceState.getString(AUTHOR_VISIBILITY_KEY);
        this.authorTitle = postTitle;
        // The title may be null when none was saved.
        this.contentBox.setTitle(postTitle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(AUTHOR_VISIBILITY_KEY, authorTitle);
    }
}
