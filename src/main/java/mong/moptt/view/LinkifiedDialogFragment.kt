/*
 * Turns web URLs in a dialog's message into clickable links and applies the themed alert style
 * once the dialog has started.
 */
package mong.moptt.view

import android.app.Dialog
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

open class LinkifiedDialogFragment : DialogFragment() {

    private fun Dialog.linkifyMessage() {
        // The dialog may have no message view, and then this step is skipped.
        findViewById<TextView>(android.R.id.message)?.apply {
            autoLinkMask = Linkify.WEB_URLS
            Linkify.addLinks(this, Linkify.WEB_URLS)
            // Without this movement method, taps on the link spans do nothing.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun onStart() {
        super.onStart()
        // view is not created until this point in the dialog life cycle
        dialog?.apply {
            linkifyMessage()
            (this as? AlertDialog)?.let { ThemedAlertDialogBuilder.applyDialogTheme(it) }
        }
    }
}
