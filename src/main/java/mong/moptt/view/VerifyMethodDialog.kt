/*
 * Lists three account verification routes as a plain item list. Choosing one looks up its paired
 * lambda by index and shows the matching dialog through the parent fragment manager. Without an
 * attached activity it throws instead.
 */
package mong.moptt.view

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

class VerifyMethodDialog : LinkifiedDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            // Labels and actions share one array, so the list index passed to the click handler
            // maps straight to its action.
            val options = arrayOf(
                "手機認證" to { PhoneVerifyDialog().show(parentFragmentManager, null) },
                "Email認證 (限@ntu.edu.tw)" to { EmailVerificationDialog().show(parentFragmentManager, null) },
                "填寫註冊單 (人工審核)" to { ManualReviewDialog().show(parentFragmentManager, null) }
            )

            builder
                .setTitle("帳號認證方式")
                .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                    options[which].second.invoke()
                }.create()?.let { return it }
        }
        throw IllegalStateException("Activity cannot be null")
    }
}
