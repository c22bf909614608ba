package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import mong.moptt.ptt.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Links from outside (job 32): a post link of the BBS's web site or the app's own scheme is
 * resolved to ExternalPostContentActivity by the manifest's filters, which opens that post.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalLinkJobsTest {

    private static String opened(String link) {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        assertEquals(ExternalPostContentActivity.class.getName(), found.get(0).activityInfo.name);
        view.setClassName(ctx, found.get(0).activityInfo.name);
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
    }
}
