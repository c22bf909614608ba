/*
 * Shows tutorial messages once each, keyed by name, recording a key as seen in the shared
 * OneShotStore when its dialog's listener runs. resetAll clears all such records so every tutorial
 * shows again.
 */
package mong.moptt

import android.content.Context
import androidx.annotation.Keep
import app.ansi.DialogHelper
import mong.moptt.extensions.FlagDefaults

class Tutorial {
    @Keep
    enum class Key {
        EnableWebsocket
    }

    companion object {
        private const val DISABLE_TOGGLING = false

        // When set, every tutorial is shown again regardless of what was already seen
        private val FEATURE_ENABLED_TUTORIAL: Boolean = FlagDefaults.isDisabled(DISABLE_TOGGLING)

        private val INSTANCE: Tutorial = Tutorial()

        @JvmStatic
        val sharedInstance: Tutorial
            get() = INSTANCE
    }

    fun resetAll() {
        OneShotStore.getInstance().clearShots()
    }

    fun markSeen(key: String) {
        OneShotStore.getInstance().markShot(key)
    }

    fun markSeen(key: Key) =
        markSeen(key.name)

    fun shouldShow(key: String): Boolean =
        !OneShotStore.getInstance().hasShot(key) || FEATURE_ENABLED_TUTORIAL

    fun showOnce(context: Context, key: String, message: String, caption: String) {
        if (shouldShow(key)) {
            // Marking happens inside the listener, so a dialog whose listener never runs shows
            // again.
            DialogHelper.showMessageWithListener(context, message, caption, 1) { _, _ ->
                markSeen(key)
            }
        }
    }
}
