/*
 * Downloads an image from a URL as a Bitmap through Glide, saves it as a JPEG in the app pictures
 * folder and asks the media scanner to index it. downloadImage first goes through a
 * storage-permission request, whose callback re-enters startDownload with retryOnFail false so
 * that the second pass goes straight to Glide. Glide hands the bitmap to DownloadTarget, which
 * saves it and only then runs the caller's onCompleted.
 */
package app.imgur

import com.bumptech.glide.request.transition.Transition
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.Glide
import mong.moptt.App
import support.PermissionRequester
import com.bumptech.glide.request.target.CustomTarget
import java.io.File
import java.io.FileOutputStream

abstract class ImageDownloader {

    companion object {

        /**
         * Glide target that ties the loaded bitmap to the saving step; in this class only
         * onResourceReady leads to onCompleted.
         */
        class DownloadTarget(private val activity: Activity, private val onCompleted: () -> Unit) :
            CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                onBitmapLoaded(resource, transition)
            }

            fun onBitmapLoaded(resource: Bitmap, transition: Transition<in Bitmap>?) {
                saveBitmap(activity, resource)
                onCompleted()
            }

            /**
             * The target keeps no reference to the bitmap after saving it, so there is nothing to
             * release here.
             */
            override fun onLoadCleared(placeholder: Drawable?) {}
        }

        @JvmStatic
        fun downloadImage(activity: Activity, url: String, onCompleted: () -> Unit) {
            startDownload(activity, url, true, onCompleted)
        }

        /**
         * Writes the bitmap synchronously on the calling thread and then triggers a media scan of
         * the new file.
         */
        fun saveBitmap(activity: Activity, img: Bitmap) {
            var savedImageFile: File
            val dir = App.getPicturesFolder()
            // Names the file saved_<millis>.jpg and re-reads the clock while that name exists, so
            // an existing file is never overwritten.
            do {
                savedImageFile = File(dir, "saved_" + System.currentTimeMillis() + ".jpg")
            } while (savedImageFile.exists())

            savedImageFile.createNewFile()
            val out = FileOutputStream(savedImageFile)
            // Always re-encodes as JPEG at quality 90, whatever the source format was.
            img.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.close()
            scanMediaFile(savedImageFile.getPath())
        }

        private fun startDownload(
            activity: Activity,
            url: String,
            retryOnFail: Boolean,
            onCompleted: () -> Unit
        ) {
            // When true, the download waits for the storage-permission callback, which passes
            // false so the request is not repeated.
            if (retryOnFail) {
                PermissionRequester.requestStorage(activity, "下載影像") {
                    retryDownload(activity, url, onCompleted)
                }
            } else {
                // Loads with the application context, so the request is not tied to the activity's
                // lifecycle.
                Glide.with(App.getContext()).asBitmap().load(url)
                    .into(DownloadTarget(activity, onCompleted))
            }
        }

        private fun retryDownload(activity: Activity, url: String, onCompleted: () -> Unit) {
            startDownload(activity, url, false, onCompleted)
        }

        fun scanMediaFile(imagePath: String) {
            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val contentUri = Uri.fromFile(File(imagePath))
            scanIntent.data = contentUri
            App.getContext().sendBroadcast(scanIntent)
        }

    }

}
