/*
 * Builds a dialog telling the user that phone verification needs a device with a physical
 * keyboard. Its positive button opens the verification tutorial in whatever app handles web links,
 * and cancel just dismisses it.
 */
package mong.moptt.view

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog

class PhoneVerifyDialog : LinkifiedDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The AlertDialog needs the host activity as its context, so creating the dialog while
        // detached fails at once.
        val act = activity ?: throw IllegalStateException("Activity cannot be null")

        return AlertDialog.Builder(act)
                .setTitle("手機認證")
                .setMessage("注意: 目前僅支援中華電信、遠傳電信、台灣大哥大、亞太電信、台灣之星之月租型門號進行認證\n\n"
                        + "您必須使用電腦或其他有實體鍵盤的設備來完成手機認證程序，請點選【認證教學】參閱詳細步驟說明")
                .setPositiveButton("認證教學") { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://tutorial.example/phone-verification"))
                    startActivity(intent)
                }
                .setNegativeButton("取消", null)
                .create() ?: throw IllegalStateException("Activity cannot be null")
    }
}
