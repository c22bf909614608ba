/*
 * Lets the user preview a chosen image and confirm or reject it, then reports the choice to the
 * calling activity. A caller opens it through start with the image URI as a string extra. onCreate
 * parses that URI, decodes the image, rotates it by its EXIF orientation and shows it. OK returns
 * the URI as result data and Cancel returns RESULT_CANCELED.
 */
package mong.moptt.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

import imaging.BitmapUtils;

import app.ansi.AppLog;

import mong.moptt.BaseActivity;
import mong.moptt.R;

public class ImageConfirmActivity extends BaseActivity {

    /**
     * Set in onCreate from the launch extra and handed back unchanged when OK is tapped.
     */
    Uri imageUri;

    public static void start(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent(activity, ImageConfirmActivity.class);
        // The URI is sent as a string, so onCreate parses it back under the same key.
        intent.putExtra("imageUri", imageUri.toString());
        activity.startActivityForResult(intent, requestCode);
    }

    public void OnCancelClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void OnOkClicked(View view) {
        Intent intent = new Intent();
        // The caller reads the confirmed image from the result intent's data.
        intent.setData(imageUri);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_confirm);

        Intent originIntent = getIntent();
        Bundle extras = originIntent.getExtras();
        imageUri = Uri.parse(extras.getString("imageUri"));

        try {
            //Bitmap原圖
            Bitmap originalBitmap;
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                originalBitmap = BitmapFactory.decodeStream(inputStream);
            }

            //依EXIF修正圖片
            Bitmap bitmap = BitmapUtils.rotate(originalBitmap, BitmapUtils.getOrientation(this, imageUri));
            ImageView imageView = ((ImageView) this.findViewById(R.id.imageView));
            imageView.setImageBitmap(bitmap);

        } catch (Exception e) {

            AppLog.error(ImageConfirmActivity.class.getSimpleName(), e.getMessage(), e);

            // No result is set here, so the caller receives the default canceled result.
            finish();
        }
    }

}
