package mong.moptt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference
import app.ansi.AppLog
import support.Assertions

/**
 * Helper class for managing activity result data and applying it safely.
 */
class ActivityResultHelper(activity: Activity) {
    /**
     * A weak reference, so the helper does not keep a finished activity alive.
     */
    private val activityRef = WeakReference(activity)
    private var resultCode: Int? = null
    private val resultIntent: Intent = Intent()
    private var resultSet: Boolean = false
    
    /**
     * Applies the accumulated result to the target activity.
     * Should be called from the activity's finish() method.
     */
    fun applyResult() {
        // When nothing was set, the activity's own result is left untouched.
        if (!resultSet) {
            return
        }
        
        val activity = activityRef.get()
        if (activity == null) {
            AppLog.warn("ActivityResultHelper", "Activity reference is null, cannot apply result (activity already destroyed or leaked)")
            return
        }
        
        // putExtra alone marks the result as set without a code. The hard check expects a
        // code, and RESULT_CANCELED is used if execution continues past it.
        Assertions.checkHard(resultCode != null)
        activity.setResult(resultCode ?: Activity.RESULT_CANCELED, resultIntent)
    }
    
    /**
     * Sets a boolean extra in the result intent.
     */
    fun putExtra(key: String, value: Boolean): ActivityResultHelper {
        resultIntent.putExtra(key, value)
        resultSet = true
        return this
    }
    
    /**
     * Sets the result code.
     */
    fun setResultCode(code: Int): ActivityResultHelper {
        resultCode = code
        resultSet = true
        return this
    }

    /**
     * Saves the ActivityResultHelper state to the given Bundle.
     * @param outState The Bundle to save state to
     */
    fun saveState(outState: Bundle) {
        outState.putBoolean(KEY_RESULT_SET, resultSet)
        // The code is written only when one was set. restoreState checks containsKey, so an unset
        // code stays null.
        resultCode?.let { outState.putInt(KEY_RESULT_CODE, it) }
        val extras = resultIntent.extras
        // Empty extras are not saved, so a restore adds nothing in that case.
        if (extras != null && !extras.isEmpty) {
            outState.putBundle(KEY_RESULT_EXTRAS, extras)
        }
    }

    /**
     * Restores the ActivityResultHelper state from the given Bundle.
     * @param savedState The Bundle containing saved state
     */
    fun restoreState(savedState: Bundle) {
        savedState.let { bundle ->
            resultSet = bundle.getBoolean(KEY_RESULT_SET, false)
            if (bundle.containsKey(KEY_RESULT_CODE)) {
                resultCode = bundle.getInt(KEY_RESULT_CODE)
            }
            // putExtras merges into the current intent; it does not replace extras that are
            // already there.
            bundle.getBundle(KEY_RESULT_EXTRAS)?.let { extras ->
                resultIntent.putExtras(extras)
            }
        }
    }
    
    companion object {
        private const val KEY_RESULT_SET = "activity_result_helper_is_used"
        private const val KEY_RESULT_CODE = "activity_result_helper_result_code"
        private const val KEY_RESULT_EXTRAS = "activity_result_helper_extras"
    }
}
