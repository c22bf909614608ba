/*
 * Binds the notification settings rows to two variables through a two-bit dirty mask, with bit 0x1
 * for settings and bit 0x2 for the listener. Each setter stores its value, sets its bit under the
 * object lock and requests a rebind. executeBindings takes and clears the mask, re-checks the
 * three rows when bit 0x1 is set and settings are non-null, and reattaches click handlers when bit
 * 0x2 is set. invalidateAll sets both bits, so the first pass after construction does both steps.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mong.moptt.AppSettings;
import mong.moptt.NotificationSettingActivity;
import mong.moptt.NotificationTopic;
import mong.moptt.R;
import mong.moptt.SettingsExtKt;

/**
 * Binds layout/notification_settings_activity: each topic row is checked when the topic is
 * enabled in the settings, and a click goes to the listener's onToggle with the row's topic.
 */
public class NotificationSettingBindingImpl extends NotificationSettingBinding {

    @NonNull
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    static {
        // These indices must match the casts of bindings 1 to 3 in the private constructor and
        // stay below the slot count of 4 given to mapBindings.
        viewIdToIndex.put(R.id.topic_announce, 1);
        viewIdToIndex.put(R.id.topic_mochat, 2);
        viewIdToIndex.put(R.id.topic_message, 3);
    }

    private long mDirtyFlags = -1L;

    public NotificationSettingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, viewIdToIndex));
    }

    private NotificationSettingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (AppCompatCheckedTextView) bindings[1],
                (AppCompatCheckedTextView) bindings[2], (AppCompatCheckedTextView) bindings[3]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setSettings(@Nullable AppSettings settings) {
        this.mSettings = settings;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    @Override
    public void setListener(@Nullable NotificationSettingActivity.NotificationTopicToggler listener) {
        this.mListener = listener;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Reading and clearing happen together under the lock, so a setter called during the pass
        // sets its bit again for a later pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        AppSettings settings = mSettings;
        // Null settings clear the bit but leave the rows' checked states as they were.
        if ((dirtyFlags & 0x1L) != 0 && settings != null) {
            topicAnnounce.setChecked(SettingsExtKt.isTopicEnabled(settings, NotificationTopic.Announce));
            topicMoChat.setChecked(SettingsExtKt.isTopicEnabled(settings, NotificationTopic.MoChat));
            topicMessage.setChecked(SettingsExtKt.isTopicEnabled(settings, NotificationTopic.Message));
        }
        // For example, after setListener alone the mask is 0x2, so the handlers are replaced and
        // the checks are left untouched.
        if ((dirtyFlags & 0x2L) != 0) {
            bindToggle(topicAnnounce, NotificationTopic.Announce);
            bindToggle(topicMoChat, NotificationTopic.MoChat);
            bindToggle(topicMessage, NotificationTopic.Message);
        }
    }

    private void bindToggle(AppCompatCheckedTextView view, NotificationTopic topic) {
        // The listener is copied into a local so each click handler calls the listener present at
        // binding time, and a null listener sets a null click listener on every row.
        NotificationSettingActivity.NotificationTopicToggler listener = mListener;
        view.setOnClickListener(listener == null ? null : v -> listener.onToggle(view, topic));
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Both bits are set, which forces the next pass to refresh the checks and the click
            // handlers together.
            mDirtyFlags = 0x3L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The variables can be set only through the typed setters, and never by id here.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
