/*
 * Shows an adult-content confirmation and reports the outcome through AgeGateCallback. checkAge
 * skips the dialog and confirms at once when the stored preference says the warning was turned
 * off. Otherwise it builds a themed dialog whose remember checkbox can turn that preference on. A
 * static shown flag records whether the dialog is up: it is set just before showing and cleared on
 * confirm and on dismissal.
 */
package mong.moptt.view

import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog

import app.ansi.ThemeManager

import java.util.Calendar

import mong.moptt.App
import mong.moptt.R

/**
 * Age confirmation dialog utility.
 */
abstract class AgeGate {

    /**
     * Each dialog button, or a cancel, produces one call here; the caller decides what to do next.
     */
    interface AgeGateCallback {
        fun onConfirm()
        fun onDecline()
    }

    companion object {
        // Whether the age confirmation dialog is currently up
        private var shown = false

        /**
         * Checks if age gate is already shown.
         */
        @JvmStatic
        fun isShown(): Boolean = shown

        fun setShown(value: Boolean) {
            shown = value
        }

        /**
         * Checks if age gate check is needed.
         * Returns true if user hasn't previously disabled the warning.
         */
        @JvmStatic
        fun needsAgeCheck(): Boolean {
            val prefs = App.getInstance().preferences
            return !prefs.isNoAdultWarning
        }

        /**
         * Shows the age confirmation dialog.
         * Calls callback with the result.
         */
        @JvmStatic
        fun checkAge(context: Context, callback: AgeGateCallback) {
            // The user has already opted out, so the result comes immediately, with no dialog and
            // no change to the shown flag.
            if (!needsAgeCheck()) {
                callback.onConfirm()
                return
            }

            val prefs = App.getInstance().preferences
            val calendar = Calendar.getInstance()
            calendar.time = prefs.lastConfirm18xDate

            val themedContext = ThemeManager.getInstance().wrapContext(context)
            val builder = ThemedAlertDialogBuilder(themedContext)
            builder.setTitle("你成年了嗎？")
            builder.setView(R.layout.dialog_18)
            builder.setPositiveButton("進入") { dialog: DialogInterface, _: Int ->
                val checkBox = (dialog as AlertDialog).findViewById<CheckBox>(R.id.check_18_remember)!!
                if (checkBox.isChecked)
                    prefs.isNoAdultWarning = true
                setShown(false)
                callback.onConfirm()
            }
            builder.setNegativeButton("離開") { _: DialogInterface, _: Int ->
                callback.onDecline()
            }
            // A back press cancels the dialog rather than tapping a button, so it counts as a
            // decline. Touching outside is disabled below, so a stray touch cannot cancel it.
            builder.setOnCancelListener {
                callback.onDecline()
            }
            builder.setOnDismissListener {
                setShown(false)
            }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            setShown(true)
            dialog.show()
        }
    }
}
