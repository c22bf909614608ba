/*
 * An AlertDialog builder whose show tints the dialog's buttons and message links with the theme's
 * accent colour. applyDialogTheme can also be called alone for dialogs built elsewhere, but only
 * after they are shown.
 */
package mong.moptt.view

import android.annotation.SuppressLint
import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ansi.ThemeManager
import support.Assertions

class ThemedAlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {

    override fun show(): AlertDialog {
        val dialog = super.create()

        try {
            dialog.show()
        } catch (e: Exception) {
        }

        applyDialogTheme(dialog)
        return dialog
    }

    companion object {
        @JvmStatic
        @SuppressLint("RestrictedApi")
        fun applyDialogTheme(dialog: AlertDialog) {
            // The buttons and message view exist only once the dialog is shown, so theming earlier
            // would find nothing to colour.
            Assertions.checkSoft(dialog.isShowing(), "Only setup dialog theme for showing dialog")

            val buttons = intArrayOf(-1, -2, -3) // Positive, negative or neutral

            for (buttonIndex in buttons) {
                val button = dialog.getButton(buttonIndex)
                // A dialog without one of these buttons returns null for it, and that button is
                // skipped.
                if (button != null) {
                    button.setTextColor(ThemeManager.getInstance().accentColor)
                }
            }

            val message = dialog.findViewById<TextView>(android.R.id.message)
            message?.setLinkTextColor(ThemeManager.getInstance().accentColor)
        }
    }
}
