/*
 * Declares the three topic rows of the notification settings screen and two bindable variables,
 * settings and listener, which the implementation turns into checked states and click handlers.
 * The constructor fills the row fields once. The subclass setters store the variables and schedule
 * a rebind, while the getters here only return the last stored value, which is null until set.
 */
package binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mong.moptt.AppSettings;
import mong.moptt.NotificationSettingActivity;

/**
 * The views and variables of layout/notification_settings_activity: one row per push topic,
 * checked from the settings, toggled through the listener.
 */
public abstract class NotificationSettingBinding extends ViewDataBinding {
    @NonNull public final AppCompatCheckedTextView topicAnnounce;
    @NonNull public final AppCompatCheckedTextView topicMoChat;
    @NonNull public final AppCompatCheckedTextView topicMessage;

    /**
     * These are written only by the implementation's setters and read back during its binding
     * pass.
     */
    @Nullable protected AppSettings mSettings;
    @Nullable protected NotificationSettingActivity.NotificationTopicToggler mListener;

    protected NotificationSettingBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            AppCompatCheckedTextView topicAnnounce, AppCompatCheckedTextView topicMoChat,
            AppCompatCheckedTextView topicMessage) {
        super(bindingComponent, root, localFieldCount);
        this.topicAnnounce = topicAnnounce;
        this.topicMoChat = topicMoChat;
        this.topicMessage = topicMessage;
    }

    public abstract void setSettings(@Nullable AppSettings settings);

    public abstract void setListener(@Nullable NotificationSettingActivity.NotificationTopicToggler listener);

    @Nullable
    public AppSettings getSettings() {
        return mSettings;
    }

    @Nullable
    public NotificationSettingActivity.NotificationTopicToggler getListener() {
        return mListener;
    }
}
