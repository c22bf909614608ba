/*
 * Builds an alert dialog saying that account verification needs a device with a physical keyboard,
 * and offers two ways forward. The neutral button opens an announcement page in whatever app
 * handles ACTION_VIEW for that URI. The positive button opens VerifyMethodDialog through the
 * parent fragment manager.
 */
package mong.moptt.view

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

class AccountVerifyDialog : LinkifiedDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        // Without an attached activity there is no context to build the dialog with, so control
        // falls through to the exception below.
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            builder
                .setTitle("帳號認證")
                .setMessage("您必須使用電腦或其他有實體鍵盤的裝置來完成帳號認證程序 ")
                .setNeutralButton(
                    "官方公告"
                ) { _, _ ->
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "https://supr.link/yaEN0"
                            )
                        )
                    )
                }
                .setPositiveButton(
                    "帳號認證方式"
                ) { _, _ ->
                    VerifyMethodDialog().show(parentFragmentManager, null)
                }

            val dialog = builder.create()
            if (dialog != null)
                return dialog
        }
        throw IllegalStateException("Activity cannot be null")
    }
}
