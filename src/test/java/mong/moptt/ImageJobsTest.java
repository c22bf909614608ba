package mong.moptt;

import static mong.moptt.AccountJobsTest.started;
import static mong.moptt.PostScreensTest.openPost;
import static mong.moptt.PostScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mong.moptt.image.ImageConfirmActivity;

/**
 * Images (job 25) from the app's start: a picture attached to a comment being written is
 * confirmed, uploaded to the REST stand-in (image/upload) and its address put where the caret was.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    final PostScreensTest posts = new PostScreensTest();

    @Before
    public void startStandIns() throws Exception {
        posts.startStandIns();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() throws Exception {
        posts.stop();
    }

    @Test
    public void anImageAttachedToACommentPutsItsAddressInTheText() throws Exception {
        PostContentActivity post = openPost(posts.openBoard("Gossiping"), "今天天氣如何", "外面好像要下雨了");
        post.onItemClick2(null, 0); // 推文
        post.getReplyBox().setContent("看這張");
        post.getReplyBox().getInput().setSelection(3);
        post.getReplyBox().getInput().getRootView().findViewById(R.id.button_cancel).performClick(); // 附加圖片

        Intent gallery = started(post, null);
        File picked = File.createTempFile("picked", ".png");
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(picked));
        shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent confirm = started(post, ImageConfirmActivity.class);
        ImageConfirmActivity confirmScreen = Robolectric.buildActivity(ImageConfirmActivity.class, confirm).setup().get();
        confirmScreen.OnOkClicked(null);
        shadowOf(post).receiveResult(confirm, shadowOf(confirmScreen).getResultCode(), shadowOf(confirmScreen).getResultIntent());

        Pattern address = Pattern.compile("看這張(http://127\\.0\\.0\\.1:\\d+/image/\\S+)");
        waitFor("the address in the comment", () -> address.matcher(post.getReplyBox().getContent()).matches());
        Matcher m = address.matcher(post.getReplyBox().getContent());
        assertTrue(m.matches());
        HttpURLConnection stored = (HttpURLConnection) new URL(m.group(1)).openConnection();
        assertEquals(200, stored.getResponseCode());
        assertTrue(stored.getInputStream().readAllBytes().length > 0);
    }
}
