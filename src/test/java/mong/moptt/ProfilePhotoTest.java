package mong.moptt;

import static mong.moptt.AccountJobsTest.myAccount;
import static mong.moptt.AccountJobsTest.started;
import static mong.moptt.BbsJobsTest.answerLatestDialog;
import static mong.moptt.BbsJobsTest.contextItem;
import static mong.moptt.BbsJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.Menu;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import androidx.fragment.app.DialogFragment;

import app.imgur.PhotoLoader;
import mong.moptt.image.ImageConfirmActivity;
import mong.moptt.service.ProfilePhotoStore;

/**
 * My profile photo (job 17) from the app's start: my account's avatar → gallery → crop → confirm
 * uploads it to the REST stand-in (user/photo), where the app reads it back; a second picture
 * replaces it at once; the avatar's menu shows it full-screen (查看大頭貼, original size) and
 * deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    @Before
    public void startStandIns() throws Exception {
        LaunchApp.startStandIns();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The message of the dialog shown last ("" while a progress dialog is up). */
    static String message() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null || !d.isShowing() ? "" : m.getText().toString();
    }

    /** The width of the picture the avatar shows (0: none). */
    static int shownWidth(ImageView avatar) {
        Drawable d = avatar.getDrawable();
        d = d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(((TransitionDrawable) d).getNumberOfLayers() - 1) : d;
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    @Test
    public void photoIsUploadedReplacedThenDeleted() throws Exception {
        UserInfoActivity info = myAccount();
        // the app has stored that the user has no photo
        waitFor("the stored no-photo answer", () -> ProfilePhotoStore.getInstance().getPhoto("profile", "mopttuser", true, false) != null);
        ImageView avatar = info.findViewById(R.id.ui_id_user_info_header_avatar_view);
        upload(info, 40);
        waitFor("the uploaded photo shown", () -> shownWidth(avatar) == 40);

        // a second picture replaces it: the avatar and 查看大頭貼 show the new one, which the server holds
        byte[] second = upload(info, 60);
        waitFor("the new photo shown", () -> shownWidth(avatar) == 60);
        String shownUrl = PhotoLoader.getInstance().getStoredPhotoUrl("profile", "mopttuser");
        assertArrayEquals(second, fetch(shownUrl));
        info.onContextItemSelected(contextItem(Menu.FIRST + 3, null, 0)); // 查看大頭貼
        waitFor("the photo dialog", () -> info.getSupportFragmentManager().findFragmentByTag("photoDialog") != null);
        DialogFragment shown = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("photoDialog");
        assertTrue(shown.getDialog().isShowing());
        assertArrayEquals(second, fetch(PhotoLoader.getInstance().getStoredPhotoUrl("origin", "mopttuser")));
        shown.dismiss();

        info.onContextItemSelected(contextItem(Menu.FIRST + 2, null, 0)); // 刪除大頭貼照
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the deletion", () -> message().equals("大頭貼照已刪除"));
        assertEquals(null, fetch(shownUrl));
        assertEquals(null, ImageJobsTest.shownImage(avatar));
    }

    /** Uploads a square picture of the size (avatar → 從相簿選擇圖片 → crop → confirm); the bytes sent. */
    static byte[] upload(UserInfoActivity info, int size) throws Exception {
        info.findViewById(R.id.ui_id_user_info_header_avatar_view).performClick();
        info.onContextItemSelected(contextItem(0xEE0, null, 0)); // 從相簿選擇圖片
        // the gallery answers with a picture; the crop screen writes the square it cut to the app's crop file
        Intent gallery = started(info, null);
        File picked = File.createTempFile("picked", ".jpg");
        try (java.io.OutputStream out = Files.newOutputStream(picked.toPath())) {
            android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = started(info, com.soundcloud.android.crop.CropImageActivity.class);
        Uri cropped = crop.getParcelableExtra("output");
        Files.write(new File(cropped.getPath()).toPath(), Files.readAllBytes(picked.toPath()));
        ShadowBitmapFactory.provideWidthAndHeightHints(cropped, size, size); // the square cut
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Intent confirm = started(info, ImageConfirmActivity.class);
        ImageConfirmActivity confirmScreen = Robolectric.buildActivity(ImageConfirmActivity.class, confirm).setup().get();
        confirmScreen.OnOkClicked(null);
        shadowOf(info).receiveResult(confirm, shadowOf(confirmScreen).getResultCode(), shadowOf(confirmScreen).getResultIntent());

        waitFor("the upload", () -> message().equals("大頭貼照更新成功"));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        return Files.readAllBytes(new File(cropped.getPath()).toPath());
    }
}
