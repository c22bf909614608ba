/*
 * Builds an alert dialog that explains, in Chinese, how to add email verification to an account.
 * The positive button opens an external page in whatever app handles ACTION_VIEW, and the negative
 * button only dismisses. The address in the message becomes clickable through
 * LinkifiedDialogFragment's onStart.
 */
package mong.moptt.view

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog

@Suppress("MemberVisibilityCanBePrivate", "FunctionName", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
class EmailVerificationDialog : LinkifiedDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is no longer attached to an activity when the dialog is built.
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Email認證")
            .setMessage(
                "注意: 目前僅支援 @ntu.edu.tw Email認證，若您沒有該網域的 Email，請改用手機認證\n\n" +
                        "【如何進行帳號認證】\n" +
                        "1. 用一般電腦或其他有實體鍵盤的裝置開啟網頁 https://term.ptt.cc\n" +
                        "2. 登入您的帳號\n" +
                        "3. 主選單 > 個人設定區 > 新增帳號認證"
            )
            .setPositiveButton("立即前往") { _, _ -> openVerificationLink() }
            .setNegativeButton("取消", null)
        return builder.create()
    }

    private fun openVerificationLink() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://supr.link/p2nXW")))
    }
}
