/*
 * Wires the chat button to the screen. setActivity stores the screen in the base field, sets dirty
 * bit 0x1 and asks for a rebind. executeBindings clears the bits and sets the button's listener to
 * the screen's onChatClicked, or removes it when the screen is null.
 */
package binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import mong.moptt.PostListActivity;
import mong.moptt.R;

/**
 * Binding of layout/post_list_activity: the tagged root and the chat button, whose click goes to the screen's onChatClicked once the screen is set (flag 0x1).
 */
public class PostListActivityBinding extends PostListBinding {

    /**
     * Starts all-ones; the constructor's invalidateAll cuts it down to 0x1.
     */
    private long mDirtyFlags = -1L;

    public PostListActivityBinding(Object bindingComponent, @NonNull View root) {
        // A local field count of 0 means nothing is observed, so onFieldChange has nothing to
        // report.
        super(bindingComponent, root, 0, root.findViewById(R.id.menu_chat_button));
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setActivity(@Nullable PostListActivity activity) {
        this.mActivity = activity;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Until setActivity runs, the first pass finds mActivity null and leaves the button
        // without a listener.
        if ((dirtyFlags & 0x1L) != 0) {
            final PostListActivity activity = mActivity;
            this.menuButton.setOnClickListener(activity == null ? null : activity::onChatClicked);
        }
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
            mDirtyFlags = 0x1L;
        }
        super.requestRebind();
    }
}
