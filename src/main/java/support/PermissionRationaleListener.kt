/*
 * Dexter listener that reacts to a finished multi-permission check. If any permission was refused,
 * it shows a themed dialog built from the stored title, message, positive text and icon. When a
 * permission is permanently denied, the dialog also gets a button that opens the app's system
 * settings page. Instances come only from the nested Builder, which fills in defaults for anything
 * left unset.
 */
package support

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import app.ansi.ThemeManager
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.listener.OnDialogButtonClickListener
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener
import mong.moptt.view.ThemedAlertDialogBuilder

/**
 * Dexter 權限狀態監聽器
 *
 * 當有任何權限被拒絕時，自動彈出 rationale dialog
 * 當被設定為拒絕到永遠後，引導使用者到權限設定頁面
 */
class PermissionRationaleListener private constructor(private val context: Context,
        private val title: String, private val message: String, private val positiveText: String,
        private val icon: Drawable?, private val listener: OnDialogButtonClickListener) : BaseMultiplePermissionsListener() {

    class Builder private constructor(private val context: Context) {
        companion object {
            fun newBuilder(context: Context): Builder = Builder(context)
        }

        private var title: String? = null
        private var message: String? = null
        private var positiveText: String? = null
        private var icon: Drawable? = null
        private var listener: OnDialogButtonClickListener? = null


        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setMessage(message: String?): Builder {
            this.message = message
            return this
        }

        fun setPositiveText(resId: Int): Builder {
            // The resource is resolved right away with the builder's context.
            this.positiveText = context.getString(resId)
            return this
        }

        /**
         * Unset texts become empty strings and a missing click listener becomes one that does
         * nothing, so none of these is null.
         */
        fun build(): PermissionRationaleListener {
            return PermissionRationaleListener(context, title ?: "", message ?: "", positiveText
                    ?: "", icon, listener ?: OnDialogButtonClickListener() {})
        }
    }

    private fun showRationaleDialog(report: MultiplePermissionsReport) {
        // The dialog is built on the context wrapped by ThemeManager, so it follows the app theme.
        val themedContext: Context = ThemeManager.getInstance().wrapContext(context)
        val builder = ThemedAlertDialogBuilder(themedContext)
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, { di, i -> this.onPositiveClicked(di, i) })
                .setIcon(icon)

        // The settings button appears only when at least one permission can no longer be requested
        // through the system prompt.
        if (report.isAnyPermissionPermanentlyDenied())
            builder.setNegativeButton("前往權限設定", { di, i -> this.onSettingsClicked(di, i) })

        builder.show()
    }

    private fun onPositiveClicked(di: DialogInterface, i: Int) {
        // Dismisses the dialog first, then runs the caller's click listener.
        di.dismiss()
        listener.onClick()
    }

    private fun onSettingsClicked(dialog: DialogInterface, which: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // NEW_TASK lets the settings screen start even when the stored context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        // The base listener handles the report before the dialog decision is made.
        super.onPermissionsChecked(report)
        if (!report.areAllPermissionsGranted()) showRationaleDialog(report)
    }

}
