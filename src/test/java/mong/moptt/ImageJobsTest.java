/*
 * Runs two image flows on a post screen, reusing PostScreensTest's setup and teardown and its
 * board and post openers. The first attaches a generated PNG to a comment being written. It passes
 * the gallery and confirm results back by hand, waits for the uploaded address to appear at the
 * caret, then fetches that address. The second seeds the REST server with an image and opens a
 * post that shows it inline. It opens the image as a full-screen photo dialog and saves it through
 * the photo's context menu, then checks the toast and the saved JPEG. Image permissions are
 * granted before each test so that neither flow stops at a permission request.
 */
package mong.moptt;

import static mong.moptt.AccountJobsTest.started;
import static mong.moptt.PostScreensTest.openPost;
import static mong.moptt.BbsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowToast;

import mong.moptt.image.ImageConfirmActivity;
import mong.moptt.view.PhotoDialogFragment;

/**
 * Images (job 25) from the app's start: a picture attached to a comment being written is
 * confirmed, uploaded to the REST stand-in (image/upload) and its address put where the caret was;
 * an image in a post is shown, opened full screen and saved to Pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    final PostScreensTest posts = new PostScreensTest();

    @Before
    public void startStandIns() throws Exception {
        posts.startStandIns();
        // Granting both media and storage permissions covers the picker and the save step,
        // whichever permission the platform level asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() throws Exception {
        // Stops what startStandIns started, so the next test starts fresh.
        posts.stop();
    }

    @Test
    public void anImageAttachedToACommentPutsItsAddressInTheText() throws Exception {
        PostContentActivity post = openPost(posts.openBoard("Gossiping"), "今天天氣如何", "外面好像要下雨了");
        // Index 0 of the post menu opens the reply box for a comment.
        post.onItemClick2(null, 0); // 推文
        post.getReplyBox().setContent("看這張");
        // "看這張" is three characters, so the caret sits at its end and the uploaded address is
        // appended there, which the pattern below expects.
        post.getReplyBox().getInput().setSelection(3);
        // In this dialog the button with the id button_cancel is the one that attaches an image.
        post.getReplyBox().getInput().getRootView().findViewById(R.id.button_cancel).performClick(); // 附加圖片

        Intent gallery = started(post, null);
        File picked = File.createTempFile("picked", ".png");
        // A 40×30 bitmap written as PNG to a temp file stands for the picked picture.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(picked));
        // The picked file goes back to the post screen as a file Uri in the result data.
        shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent confirm = started(post, ImageConfirmActivity.class);
        ImageConfirmActivity confirmScreen = Robolectric.buildActivity(ImageConfirmActivity.class, confirm).setup().get();
        confirmScreen.OnOkClicked(null);
        // The confirm screen's result goes back to the post screen, which starts the upload.
        shadowOf(post).receiveResult(confirm, shadowOf(confirmScreen).getResultCode(), shadowOf(confirmScreen).getResultIntent());

        Pattern address = Pattern.compile("看這張(http://127\\.0\\.0\\.1:\\d+/image/\\S+)");
        // The upload is asynchronous, so the wait runs until the address has been inserted.
        waitFor("the address in the comment", () -> address.matcher(post.getReplyBox().getContent()).matches());
        Matcher m = address.matcher(post.getReplyBox().getContent());
        assertTrue(m.matches());
        // Fetching the address shows the uploaded image is really served, with a 200 status and a
        // non-empty body.
        HttpURLConnection stored = (HttpURLConnection) new URL(m.group(1)).openConnection();
        assertEquals(200, stored.getResponseCode());
        assertTrue(stored.getInputStream().readAllBytes().length > 0);
    }

    @Test
    public void anImageInAPostOpensFullScreenAndIsSavedToPictures() throws Exception {
        // the post's address (${moptt.rest}/image/sky.png in bbs-data.json) is served by the REST stand-in
        LaunchApp.rest.seed(new File("stubs/server/stubs/rest/images-seed.json"));
        PostContentActivity post = openPost(posts.openBoard("C_Chat"), "今天的天空", "拍到的天空");
        ImageView[] inline = new ImageView[1];
        // A one-element array lets the lambda hand back the image view it found, since a captured
        // local would have to be effectively final.
        waitFor("the image in the post", () -> (inline[0] = shownImage(post.contentBox)) != null);

        inline[0].performClick();
        PhotoDialogFragment[] photo = new PhotoDialogFragment[1];
        // Waits until the fragment exists, its view is built and its image has loaded.
        waitFor("the full-screen photo", () -> (photo[0] = (PhotoDialogFragment) post.getSupportFragmentManager()
                .findFragmentByTag("photoDialog")) != null && photo[0].getView() != null
                && shownImage(photo[0].getView()) != null);
        // Width and height both MATCH_PARENT mean the dialog fills the screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, photo[0].getDialog().getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, photo[0].getDialog().getWindow().getAttributes().height);

        // the long-press menu of the photo (as the view builds it): 儲存圖片
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(post);
        // createContextMenu fills the menu through the view's own context-menu listener, the same
        // path a long press takes.
        photo[0].getView().findViewById(R.id.photoImageView).createContextMenu(menu);
        assertEquals("儲存圖片", menu.getItem(0).getTitle().toString());
        // Runs the menu's first item, the save action whose title was checked on the line before.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MoPTT");
        // Saving is asynchronous; the toast confirms it has finished before the folder is listed.
        waitFor("the saved image", () -> "圖片已儲存到相簿".equals(ShadowToast.getTextOfLatestToast()));
        // listFiles returns null if the folder does not exist, so a missing folder fails here.
        File[] saved = pictures.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
        // The saved JPEG decodes at 64 pixels wide, the width this test expects of the seeded
        // image.
        assertEquals(64, bitmap.getWidth());
    }

    /** The first image view under v that shows a picture. */
    static ImageView shownImage(View v) {
        // A TransitionDrawable counts as well as a BitmapDrawable, so an image still fading in is
        // also found.
        if (v instanceof ImageView && (((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                || ((ImageView) v).getDrawable() instanceof android.graphics.drawable.TransitionDrawable)) {
            return (ImageView) v;
        }
        // Searches depth first and returns the first match; null means no image yet, which keeps
        // waitFor polling.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = shownImage(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
