package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import java.util.List;

import mong.moptt.ptt.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Links from outside (job 32): a post link of the BBS's web site or the app's own scheme is
 * resolved to ExternalPostContentActivity by the manifest's filters, which opens that post; a
 * search link of the app's scheme (moptt://search/BOARD/KEYWORD) to ExternalSearchPostListActivity,
 * which lists what the BBS finds (the BBS's web site without a kept account).
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalLinkJobsTest {

    /** The link as a browser hands it on, resolved through the manifest's filters to cls. */
    private static Intent resolved(String link, Class<?> cls) {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        assertEquals(cls.getName(), found.get(0).activityInfo.name);
        return view.setClassName(ctx, found.get(0).activityInfo.name);
    }

    private static String opened(String link) {
        Intent view = resolved(link, ExternalPostContentActivity.class);
        ExternalPostContentActivity activity = Robolectric.buildActivity(ExternalPostContentActivity.class, view).create().get();
        return Post.parse(activity.getIntent().getStringExtra("post")).URL;
    }

    @Test
    public void postLinksOpenThePost() throws Exception {
        LaunchApp.startStandIns();
        assertEquals("https://www.ptt.cc/bbs/Gossiping/M.1700000000.A.ABC.html",
                opened("https://www.ptt.cc/bbs/Gossiping/M.1700000000.A.ABC.html"));
        assertEquals("https://www.ptt.cc/bbs/Gossiping/M.1700000000.A.ABC.html",
                opened("moptt://post/Gossiping/M.1700000000.A.ABC"));
        // a link short of its post closes the screen quietly
        assertTrue(Robolectric.buildActivity(ExternalPostContentActivity.class,
                resolved("moptt://post/Birdwatch", ExternalPostContentActivity.class)).create().destroy().get().isFinishing());
    }

    @Test
    public void searchLinksOpenTheSearch() throws Exception {
        LaunchApp.startStandIns();
        // the account kept from the user's earlier login
        App.getInstance().getPreferences().setUsername(1, "mopttuser");
        App.getInstance().getPreferences().setPassword(1, "mopttpass");
        Intent view = resolved("moptt://search/Gossiping/" + Uri.encode("Re: "), ExternalSearchPostListActivity.class);
        ExternalSearchPostListActivity activity = Robolectric.buildActivity(ExternalSearchPostListActivity.class, view).setup().get();
        BbsJobsTest.waitFor("the posts found", () -> !PostScreensTest.posts(activity).isEmpty());
        // of the board's two posts, the reply alone
        assertEquals(1, PostScreensTest.posts(activity).size());
        assertEquals("second", PostScreensTest.posts(activity).get(0).Author);
        assertEquals("Mo PTT - Gossiping", ((TextView) activity.findViewById(R.id.moptt_label)).getText().toString());
        assertTrue(Robolectric.buildActivity(ExternalSearchPostListActivity.class,
                resolved("moptt://search/Birdwatch", ExternalSearchPostListActivity.class)).create().destroy().get().isFinishing());
        // a second link while the first search is still open: the session, logged in already, searches again
        view = resolved("moptt://search/C_Chat/" + Uri.encode("天空"), ExternalSearchPostListActivity.class);
        ExternalSearchPostListActivity second = Robolectric.buildActivity(ExternalSearchPostListActivity.class, view).setup().get();
        BbsJobsTest.waitFor("the second search's posts", () -> !PostScreensTest.posts(second).isEmpty());
        assertEquals("今天的天空", PostScreensTest.posts(second).get(0).Title);
    }

    @Test
    public void searchLinksWithoutAnAccountSearchTheWebSite() throws Exception {
        LaunchApp.startStandIns();
        Intent view = resolved("moptt://search/movie/" + Uri.encode("最佳"), ExternalSearchPostListActivity.class);
        ExternalSearchPostListActivity activity = Robolectric.buildActivity(ExternalSearchPostListActivity.class, view).setup().get();
        BbsJobsTest.waitFor("the posts found", () -> !PostScreensTest.posts(activity).isEmpty());
        assertEquals("cinema", PostScreensTest.posts(activity).get(0).Author);
    }
}
