/*
 * Shows notification topic switches bound to the app preferences through data binding. Each tap
 * flips the checked view and saves the new state for its topic. Leaving the screen queues a
 * Register push registration job.
 */
package mong.moptt

import android.os.Bundle
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.databinding.DataBindingUtil
import binding.NotificationSettingBinding

class NotificationSettingActivity : BaseActivity() {
    internal lateinit var binding: NotificationSettingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.notification_settings_activity)

        binding.settings = App.getInstance().preferences
        binding.listener = NotificationTopicToggler
    }

    override fun onStop() {
        super.onStop()
        PushRegistrationWorker.enqueueWork(this, PushRegistrationAction.Register)
    }

    object NotificationTopicToggler {
        fun onToggle(view: AppCompatCheckedTextView, topic: NotificationTopic) {
            // The view is toggled first so that isChecked already holds the new state that is
            // saved below.
            view.toggle()

            val settings = App.getInstance().preferences
            settings.setTopicEnabled(topic, view.isChecked)
        }
    }
}
