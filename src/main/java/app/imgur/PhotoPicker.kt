/*
 * Lets the user supply an image or video through a context menu on an anchor view, with three
 * choices: pick from the gallery, take a photo, or record a video. The picked item passes through
 * a MIME check, an optional square crop and a confirm screen, then goes to the Callback. A typical
 * flow is showMenu, then onCreateContextMenu, then the host forwarding the chosen item to
 * onMenuItemSelected. Each action first checks permissions, and onRequestPermissionsResult re-runs
 * the action once they are granted. Results come back through pickerLauncher or through the host
 * forwarding onActivityResult. The fields captureUri and cropUri carry file locations between
 * these steps, and saveState/restoreState keep them across activity recreation. Because the
 * launchers are registered in the constructor, it must run before the activity is started.
 */
package app.imgur

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.MimeTypeFilter
import app.ansi.DialogHelper
import app.ansi.AppLog
import imaging.BitmapUtils
import mong.moptt.App
import mong.moptt.image.ImageConfirmActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Installs itself as the anchor's context-menu listener, so menu building goes through
 * onCreateContextMenu below.
 */
class PhotoPicker(
    private val activity: AppCompatActivity,
    private val callback: Callback
) : View.OnCreateContextMenuListener {

    private var menuTitle: String? = null
    private var anchorView: View? = null
    private var externalMenuListener: View.OnCreateContextMenuListener? = null
    /**
     * When true, every image path (camera or gallery) is cropped square into cropUri before the
     * confirm screen.
     */
    private var cropEnabled = false
    /**
     * Set only by showMenu, which never stores an empty array; while it is still null,
     * getAcceptedTypes falls back to IMAGE_MIME_TYPES.
     */
    private var acceptedTypes: Array<String>? = null
    /**
     * Plain file Uri of a pre-created empty file that the crop writes into. It is cleared once the
     * crop result has been handled.
     */
    private var cropUri: Uri? = null
    /**
     * Plain file Uri of the camera output file. The camera app itself receives the shareable form
     * from createOutputUri, but this field keeps the file form.
     */
    private var captureUri: Uri? = null

    interface Callback {
        fun onImageSelected(uri: Uri)
        fun onPickFailed()
    }

    private val pickerLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(object : ActivityResultContract<Array<String>, Uri?>() {

            override fun createIntent(context: Context, input: Array<String>): Intent {
                return Intent(Intent.ACTION_GET_CONTENT).setType("*/*").putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    getAcceptedTypes()
                )
            }

            // Returning null means the picker is always actually launched, never answered
            // synchronously.
            override fun getSynchronousResult(
                context: Context,
                input: Array<String>
            ): ActivityResultContract.SynchronousResult<Uri?>? = null

            override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
                if (resultCode == android.app.Activity.RESULT_OK) intent?.getData() else null

        }) { uri -> onGalleryResult(this, uri) }


    /**
     * The system media picker's result goes through the same handling as the gallery result.
     */
    private val photoLauncher =
        activity.registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia()) { uri ->
            onPickerResult(this, uri)
        }

    /**
     * Call with the bundle from onCreate, so a result that arrives after recreation still finds
     * its capture and crop files; a missing key leaves that field null.
     */
    fun restoreState(savedInstanceState: Bundle) {
        captureUri = savedInstanceState.getParcelable(STATE_PREFIX + "captureFilename")
        cropUri = savedInstanceState.getParcelable(STATE_PREFIX + "cropImageFilename")
    }

    fun saveState(outState: Bundle) {
        // Only non-null Uris are written, which matches restoreState reading them back as null
        // when absent.
        captureUri?.let { outState.putParcelable(STATE_PREFIX + "captureFilename", it) }
        cropUri?.let { outState.putParcelable(STATE_PREFIX + "cropImageFilename", it) }
    }

    /**
     * The listener is called after the picker adds its own items, for every view, not only the
     * anchor.
     */
    fun setContextMenuListener(t: View.OnCreateContextMenuListener?) {
        externalMenuListener = t
    }

    @Throws(IOException::class)
    fun createCropFile() {
        var croppedImageFile: File
        val dir = App.getPicturesFolder()
        do {
            croppedImageFile = File(dir, "crop_" + System.currentTimeMillis() + ".jpg")
        } while (croppedImageFile.exists())

        croppedImageFile.createNewFile()
        cropUri = Uri.fromFile(croppedImageFile)
    }

    fun setCropEnabled(enabled: Boolean) {
        cropEnabled = enabled
    }

    fun showMenu(title: String?, anchor: View, types: Array<String>? = IMAGE_MIME_TYPES) {
        // Null or empty types fall back to the image list; for example, arrayOf() is logged and
        // stored as IMAGE_MIME_TYPES.
        val t = types ?: IMAGE_MIME_TYPES
        AppLog.info(TAG, String.format("Show image upload menu with accepted type %s", TextUtils.join(",", t)))
        acceptedTypes = if (t.isEmpty()) IMAGE_MIME_TYPES else t
        anchorView = anchor
        menuTitle = title
        // Opening the context menu leads to onCreateContextMenu, which reads the title, anchor and
        // types stored just above.
        activity.registerForContextMenu(anchor)
        anchor.setOnCreateContextMenuListener(this)
        activity.openContextMenu(anchor)
    }

    private fun showUnsupportedFormatToast() {
        DialogHelper.showMessage(activity, "目前不支援這個影像格式", "唉呀！", 1)
    }

    /**
     * GIF is excluded, so accepting only "image/gif" yields false and hides the photo item.
     */
    fun canPickImage(): Boolean = getAcceptedTypes().any { type ->
        type.startsWith("image/") && type != "image/gif"
    }

    fun canPickVideo(): Boolean = getAcceptedTypes().any { type ->
        type.startsWith("video/")
    }

    fun startCameraCapture() {
        // If permissions are missing, asks for them and stops; onRequestPermissionsResult calls
        // this method again once all are granted.
        missingPermissions(REQUEST_CAPTURE_PHOTO)?.takeIf { it.isNotEmpty() }?.let { perms ->
            requestPermissions(perms, REQUEST_CAPTURE_PHOTO)
            return
        }
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The crop target must exist before the camera returns, because the result handler crops
        // straight into cropUri.
        if (cropEnabled) {
            try {
                createCropFile()
            } catch (e: IOException) {
                AppLog.error(TAG, e.message, e)
                failPick("由於錯誤發生導致無法使用相機，若持續發生請來信尋求協助。")
                return
            }
        }
        // If no camera app resolves, nothing is launched and the callback is not told.
        if (capture.resolveActivity(activity.packageManager) != null) {
            try {
                // createOutputUri also sets captureUri, which the REQUEST_CAPTURE_PHOTO branch
                // later reads.
                capture.putExtra(MediaStore.EXTRA_OUTPUT, createOutputUri("capture_", ".jpg"))
                activity.startActivityForResult(capture, REQUEST_CAPTURE_PHOTO)
            } catch (e: IOException) {
                AppLog.error(this.toString(), e.message, e)
                failPick("由於錯誤發生導致無法使用相機，若持續發生請來信尋求協助。")
            }
        }
    }

    /** Tells the user why the pick failed and answers the caller, so its chooser is not left waiting. */
    private fun failPick(message: String) {
        DialogHelper.showMessage(activity, message, "唉呀！", 1)
        callback.onPickFailed()
    }

    fun pickFromGallery() {
        missingPermissions(REQUEST_PICK_GALLERY)?.takeIf { it.isNotEmpty() }?.let { perms ->
            requestPermissions(perms, REQUEST_PICK_GALLERY)
            return
        }
        if (cropEnabled) {
            try {
                createCropFile()
            } catch (e: IOException) {
                AppLog.error(TAG, e.message, e)
                failPick("由於錯誤發生導致無法選取圖片，若持續發生請來信尋求協助。")
                return
            }
        }
        // The argument is ignored by the contract, which reads the accepted types itself.
        pickerLauncher.launch(getAcceptedTypes())
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        val canPhoto = canPickImage()
        val canVideo = canPickVideo()
        val both = canPhoto && canVideo
        // Items are added only for the anchor. For example, with types ["video/mp4"] the gallery
        // label ends in "影片" and only the video item follows.
        if (v === anchorView) {
            menu.setHeaderTitle(menuTitle)
            menu.add(
                Menu.NONE,
                MENU_GALLERY,
                Menu.NONE,
                "從相簿選擇" + if (both) "圖片或影片" else if (canVideo) "影片" else "圖片"
            )
            if (canPhoto) {
                menu.add(Menu.NONE, MENU_CAMERA_PHOTO, Menu.NONE, "拍照")
            }
            if (canVideo) {
                menu.add(Menu.NONE, MENU_CAMERA_VIDEO, Menu.NONE, "錄影")
            }
        }
        externalMenuListener?.onCreateContextMenu(menu, v, menuInfo)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A non-OK result for any request code removes untouched crop files and reports failure.
        if (resultCode != android.app.Activity.RESULT_OK) {
            deleteEmptyCrops()
            callback.onPickFailed()
            return
        }
        when (requestCode) {
            REQUEST_CAPTURE_PHOTO -> {
                val params = Bundle()
                params.putString("source", "camera")
                App.getInstance().getAnalytics().logEvent("image_upload", params)
                // Cleared before use, so a repeated result does nothing. With no captureUri,
                // nothing is delivered and the callback is not called.
                captureUri?.let { uri ->
                    captureUri = null
                    if (cropEnabled) {
                        com.soundcloud.android.crop.Crop.of(uri, cropUri).asSquare().start(activity)
                    } else {
                        callback.onImageSelected(uri)
                    }
                }
            }

            REQUEST_CAPTURE_VIDEO -> {
                // Requires captureUri to have been set by createOutputUri or restoreState,
                // otherwise this throws.
                deliverUri(captureUri!!)
            }

            // This is the result of the confirm screen that launchCropOrConfirm and the crop
            // branch start with this code.
            REQUEST_SELECTED_IMAGE -> {
                val params = Bundle()
                params.putString("source", "gallery")
                App.getInstance().getAnalytics().logEvent("image_upload", params)
                intent?.data?.let { selected ->
                    callback.onImageSelected(selected)
                }
            }

            SOUNDCLOUD_CROP_IMAGE -> {
                // Shrink the cropped image in place, then let the user confirm it
                compressInPlace(cropUri)
                // The confirm screen's result comes back as REQUEST_SELECTED_IMAGE above.
                ImageConfirmActivity.start(activity, cropUri, REQUEST_SELECTED_IMAGE)
                cropUri = null
            }
        }
    }

    fun onMenuItemSelected(item: MenuItem): Boolean {
        // Returns false for foreign ids, so the host can pass the item on to its own handling.
        return when (item.getItemId()) {
            MENU_GALLERY -> {
                pickFromGallery()
                true
            }

            MENU_CAMERA_PHOTO -> {
                startCameraCapture()
                true
            }

            MENU_CAMERA_VIDEO -> {
                startVideoCapture()
                true
            }

            else -> false
        }
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        AppLog.info(TAG, "onRequestPermissionsResult $requestCode $permissions $grantResults")
        // All results are ANDed. An empty array leaves this true, so the action is retried and its
        // own permission check runs again.
        var granted = true
        for (result in grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) {
            val msg = "請開啟權限才可以正常使用Mo PTT所有功能喔！"
            DialogHelper.showMessage(activity, msg, "唉呀！", 1)
            return
        }
        // Codes that do not belong to the picker are ignored, so the host can forward every
        // permission result.
        when (requestCode) {
            REQUEST_PICK_GALLERY -> pickFromGallery()
            REQUEST_CAPTURE_PHOTO -> startCameraCapture()
            REQUEST_CAPTURE_VIDEO -> startVideoCapture()
        }
    }

    // region private

    private fun requestPermissions(perms: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, perms, requestCode)
    }

    private fun deliverUri(uri: Uri) {
        callback.onImageSelected(uri)
    }

    /**
     * Checks the resolver's MIME type against the accepted types; MimeTypeFilter.matches returns
     * null when none match. If the check throws, the error is logged and the pick proceeds as
     * accepted. Videos go straight to the callback, and anything else goes to crop or confirm.
     * With an unknown type, images are preferred whenever they are allowed.
     */
    private fun handlePickedUri(uri: Uri) {
        val cr = activity.getContentResolver()
        val mime = cr.getType(uri)
        if (mime != null) {
            AppLog.info(TAG, String.format("User pick a file with mime type %s (accepted: %s)", mime, getAcceptedTypes().joinToString(",")))
            try {
                if (MimeTypeFilter.matches(mime, getAcceptedTypes()) == null) {
                    showUnsupportedFormatToast()
                    return
                }
            } catch (e: Exception) {
                AppLog.error(e)
            }
            if (mime.startsWith("video")) {
                deliverUri(uri)
            } else {
                launchCropOrConfirm(uri)
            }
        } else {
            AppLog.warn(TAG, String.format("Unable to determine mime type %s", uri))
            if (canPickImage()) {
                launchCropOrConfirm(uri)
            } else if (canPickVideo()) {
                deliverUri(uri)
            }
        }
    }

    private fun launchCropOrConfirm(uri: Uri) {
        if (cropEnabled) {
            // The crop's result returns through onActivityResult into the crop branch, which
            // shrinks cropUri and then confirms it.
            com.soundcloud.android.crop.Crop.of(uri, cropUri).asSquare().start(activity)
        } else {
            // With an anchor, the confirm start is posted to the anchor's message queue; without
            // one, it starts at once.
            anchorView?.post { launchConfirm(this, uri) } ?: ImageConfirmActivity.start(
                activity,
                uri,
                REQUEST_SELECTED_IMAGE
            )
        }
    }

    /**
     * Decodes the image, rotates it by its stored orientation, scales it down through BitmapUtils,
     * and overwrites the same file as JPEG at quality 90. This needs a file Uri, because getPath
     * is used as a file path. On IOException the file is left as it was.
     */
    private fun compressInPlace(uri: Uri?) {
        try {
            var bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri)
            bitmap = BitmapUtils.rotate(bitmap, BitmapUtils.getOrientation(activity, uri))
            bitmap = BitmapUtils.scaleDown(bitmap, 500)
            val path = uri!!.getPath()
            val out = FileOutputStream(path)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            bitmap.recycle()
            out.close()
        } catch (e: IOException) {
            AppLog.error(TAG, e.message, e)
        }
    }

    private fun startVideoCapture() {
        // Same permission round-trip as the photo capture, but there is no crop step for video.
        missingPermissions(REQUEST_CAPTURE_VIDEO)?.takeIf { it.isNotEmpty() }?.let { perms ->
            requestPermissions(perms, REQUEST_CAPTURE_VIDEO)
            return
        }
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (intent.resolveActivity(activity.packageManager) != null) {
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, createOutputUri("video_", ".mp4"))
                activity.startActivityForResult(intent, REQUEST_CAPTURE_VIDEO)
            } catch (e: IOException) {
                AppLog.error(this.toString(), e.message, e)
                failPick("由於錯誤發生導致無法使用相機，若持續發生請來信尋求協助。")
            }
        }
    }

    private fun deleteEmptyCrops() {
        val picturesFolder = App.getPicturesFolder()
        // Only "crop_" files of zero length are deleted, meaning crop targets that were never
        // written. A missing folder makes listFiles return null, and nothing happens.
        picturesFolder.listFiles { dir, filename -> isCropFile(dir, filename) }?.forEach { item ->
            if (item.length() == 0L) {
                item.delete()
            }
        }
    }


    /**
     * Bumps the timestamp instead of re-reading the clock; for example, if capture_1000.jpg
     * exists, capture_1001.jpg is tried. Stores the file Uri in captureUri but returns the
     * shareable form for the camera app.
     */
    private fun createOutputUri(prefix: String, suffix: String): Uri {
        var output: File
        val dir = App.getPicturesFolder()
        var now = System.currentTimeMillis()
        output = File(dir, prefix + now + suffix)
        while (output.exists()) {
            now++
            output = File(dir, prefix + now + suffix)
        }
        output.createNewFile()
        captureUri = Uri.fromFile(output)
        return toShareableUri(activity, output)
    }

    private fun getAcceptedTypes(): Array<String> {
        val accepted = acceptedTypes
        // Guards both the still-null state and an empty array.
        return if (accepted != null && accepted.isNotEmpty()) accepted else IMAGE_MIME_TYPES
    }

    /**
     * Asks for storage write on API 29 and below for every action, camera for both captures, and
     * READ_MEDIA_IMAGES for the gallery on API 33 and up. Returns null rather than an empty array
     * when nothing is missing.
     */
    private fun missingPermissions(requestCode: Int): Array<String>? {
        val perms = ArrayList<String>()
        val sdkInt = Build.VERSION.SDK_INT

        if (sdkInt <= 29) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        when (requestCode) {
            REQUEST_CAPTURE_PHOTO, REQUEST_CAPTURE_VIDEO -> {
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA
                    )
                            != PackageManager.PERMISSION_GRANTED
                ) {
                    perms.add(Manifest.permission.CAMERA)
                }
            }
        }

        if (requestCode == REQUEST_PICK_GALLERY && sdkInt >= 33) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_MEDIA_IMAGES
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                perms.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        }

        return if (perms.size > 0) perms.toTypedArray() else null
    }

    // endregion

    companion object {
        private val TAG = PhotoPicker::class.java.getSimpleName()
        /**
         * Namespaces the bundle keys with the class name, so they do not collide with the host's
         * own saved state.
         */
        private val STATE_PREFIX = TAG + "."

        /**
         * These double as activity-result codes and permission-request codes, so
         * onRequestPermissionsResult can tell which action to resume.
         */
        private val REQUEST_CAPTURE_PHOTO = 0xEE03
        private val REQUEST_CAPTURE_VIDEO = 0xEE04
        private val REQUEST_PICK_GALLERY = 0xEE01

        private val MENU_GALLERY = 0xEE0
        private val MENU_CAMERA_PHOTO = 0xEE1
        private val MENU_CAMERA_VIDEO = 0xEE2

        /**
         * onActivityResult runs its crop branch when the request code equals this value.
         */
        private val SOUNDCLOUD_CROP_IMAGE = 6709
        private val REQUEST_SELECTED_IMAGE = 0xEE02

        private val IMAGE_MIME_TYPES =
            arrayOf("image/jpg", "image/jpeg", "image/png", "image/bmp")

        /**
         * The dir argument is unused, and the prefix matches the one createCropFile uses.
         */
        private fun isCropFile(dir: File, filename: String): Boolean =
            filename.startsWith("crop_")

        @JvmStatic
        fun getUriForFile(context: Context, file: File): Uri = toShareableUri(context, file)

        fun toShareableUri(context: Context, imgFile: File): Uri {
            // From API 24, a FileProvider with authority "<package>.fileprovider" must be declared
            // and must cover the pictures folder, or getUriForFile throws. Older versions get a
            // plain file Uri.
            return if (Build.VERSION.SDK_INT >= 24) {
                FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    imgFile
                )
            } else {
                Uri.fromFile(imgFile)
            }
        }

        /**
         * A null Uri means the user backed out. It is only logged, and the callback is not called.
         */
        private fun onPickerResult(thiz: PhotoPicker, uri: Uri?) {
            if (uri != null) {
                thiz.handlePickedUri(uri)
            } else {
                AppLog.verbose("PhotoPicker", "No media selected")
            }
        }

        private fun launchConfirm(thiz: PhotoPicker, uri: Uri) {
            ImageConfirmActivity.start(thiz.activity, uri, REQUEST_SELECTED_IMAGE)
        }

        /**
         * Same handling as onPickerResult, applied to the gallery launcher's result.
         */
        private fun onGalleryResult(thiz: PhotoPicker, uri: Uri?) {
            if (uri != null) {
                thiz.handlePickedUri(uri)
            } else {
                AppLog.verbose("PhotoPicker", "No media selected")
            }
        }
    }
}
