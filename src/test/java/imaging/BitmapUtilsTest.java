/*
 * Takes a picked photo through BitmapUtils step by step. A JPEG tagged with EXIF rotate-90 reads
 * back as 90 degrees, and rotate swaps width and height. scaleDown then shrinks the long side to
 * the limit and keeps the ratio.
 */
package imaging;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a picked picture goes through before upload: its stored rotation turned upright, then scaled down. */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Test
    public void aPhotoStoredTurnedIsTurnedUprightThenScaledToItsLongSide() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        // ImageIO writes the file because Robolectric runs on the desktop JVM. Only the EXIF tag
        // matters here, not the pixels.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        int degrees = BitmapUtils.getOrientation(RuntimeEnvironment.getApplication(), Uri.fromFile(photo));
        assertEquals(90, degrees);

        // Turning a 2000 x 1000 bitmap by 90 degrees gives 1000 x 2000.
        Bitmap upright = BitmapUtils.rotate(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), degrees);
        assertEquals(1000, upright.getWidth());
        assertEquals(2000, upright.getHeight());
        // Taking the long side from 2000 to 1280 is a factor of 0.64, so the short side 1000
        // becomes 640.
        Bitmap scaled = BitmapUtils.scaleDown(upright, 1280);
        assertEquals(640, scaled.getWidth());
        assertEquals(1280, scaled.getHeight());
        Bitmap small = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A bitmap already within the limit comes back as it is.
        assertEquals(small, BitmapUtils.scaleDown(small, 1280));
    }
}
