/*
 * Runs Android runtime permission requests through Dexter and reports the outcome to caller
 * callbacks. The microphone request asks for two permissions at once and feeds the report both to
 * a callback listener and to a rationale dialog listener. The storage request asks for write
 * permission only on older Android versions and shows its own message dialogs.
 */
package support

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import app.ansi.DialogHelper
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.single.PermissionListener

abstract class PermissionRequester {

    companion object {
        fun requestRecordAudio(activity: Activity, onGranted: () -> Unit, onDenied: () -> Unit) {
            val rationaleListener = PermissionRationaleListener.Builder
                    .newBuilder(activity)
                    .setTitle("需要麥克風權限")
                    .setMessage("在您未允許相關權限前，將無法使用麥克風相關功能")
                    .setPositiveText(android.R.string.ok)
                    .build()

            // Turns the check report into the caller's two callbacks.
            val statusListener = object : MultiplePermissionsListener {
                override fun onPermissionRationaleShouldBeShown(list: List<PermissionRequest>?, token: PermissionToken?) {
                    // Continues straight to the system prompt with no explanation step here,
                    // because the rationale listener deals with refusals afterwards.
                    token?.continuePermissionRequest()
                }

                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // onGranted runs only when both permissions are granted, and a single refusal
                    // is enough for onDenied.
                    if (report.areAllPermissionsGranted()) onGranted()
                    else onDenied()
                }
            }

            // The composite passes every callback to both listeners, so the caller's callbacks and
            // the rationale dialog both act on the same result.
            Dexter.withContext(activity)
                    .withPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                    .withListener(CompositeMultiplePermissionsListener(statusListener, rationaleListener))
                    .check()
        }

        // Storage permission is only requested up to Android 10; newer versions run the action directly.
        @JvmStatic
        fun requestStorage(activity: Activity, action: String, onGranted: () -> Unit) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                Dexter.withContext(activity)
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(object : PermissionListener {
                            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                                // A denial only shows a message naming the action, and onGranted
                                // is not called.
                                DialogHelper.showMessage(activity, "在您未允許相關權限前，將無法${action}至您的儲存空間", "唉呀！", 1)
                            }

                            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                                onGranted()
                            }

                            override fun onPermissionRationaleShouldBeShown(request: PermissionRequest?, token: PermissionToken?) {
                                // The dialog button resumes the pending request, so the system
                                // prompt appears after the user has read the explanation.
                                DialogHelper.showMessageWithListener(activity, "您必須允許相關權限才能$action" + "至您的儲存空間", "唉呀！", 1, { di: DialogInterface, i: Int -> token!!.continuePermissionRequest() })
                            }
                        })
                        .check()
            } else
                onGranted()
        }
    }
}
