/*
 * Shows an alert dialog that adds a pointer to a registration tutorial under a given error
 * message. The positive button opens the tutorial page in a viewer activity, and any dismissal
 * runs the caller's callback. The message is written to the saved state and read back in
 * onCreateDialog, so it survives recreation.
 */
package mong.moptt.view

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog

class RegisterHintDialog(private var errorMessage: String, private val onDismissCallback: () -> Unit) : LinkifiedDialogFragment() {
    // The framework makes the dialog again after a rotation; its message comes back from the saved state.
    constructor() : this("", {})

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("errorMessage", errorMessage)
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        // A saved message wins over the constructor value, which after recreation through the
        // no-arg constructor is only the empty string.
        errorMessage = bundle?.getString("errorMessage") ?: errorMessage
        val act = activity ?: throw IllegalStateException("Activity cannot be null")

        return AlertDialog.Builder(act)
                .setTitle("註冊新帳號")
                .setMessage(
                        errorMessage +
                                "\n\n" +
                                "您也可以參考帳號註冊教學來註冊新帳號哦!"
                )
                .setPositiveButton("註冊教學") { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://tutorial.example/register"))
                    startActivity(intent)
                }
                .setNegativeButton("取消", null)
                .setOnDismissListener { dialog -> onDismissCallback() }
                .create() ?: throw IllegalStateException("Activity cannot be null")
    }
}
