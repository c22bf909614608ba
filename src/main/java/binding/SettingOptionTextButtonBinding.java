/*
 * Puts a label on a settings row's button. setLabel stores the text, sets dirty bit 0x1 and binds
 * at once through executePendingBindings. executeBindings takes and clears the bits under the lock
 * and sets the button's text only when the bit was set. The constructor's invalidateAll marks the
 * bit too, so the first rebind writes the stored label, still null then, to the button.
 */
package binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mong.moptt.R;

/**
 * Binding of layout/s_option_text_button (SettingOptionTextButton). Variable: label (the
 * button's text).
 */
public class SettingOptionTextButtonBinding extends ViewDataBinding {

    @NonNull
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    static {
        // Slot 1 of a two-slot array; slot 0 is the root.
        viewIdToIndex.put(R.id.button, 1);
    }

    @NonNull
    public final Button button;
    @Nullable
    private String mLabel;

    /**
     * Only 0x1 is used; the value is -1 until invalidateAll sets it to 0x1.
     */
    private long mDirtyFlags = -1L;

    public SettingOptionTextButtonBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, viewIdToIndex));
    }

    private SettingOptionTextButtonBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.button = (Button) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static SettingOptionTextButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so that the row itself is returned; parent must not be null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.s_option_text_button, parent, false);
        if (attachToParent) parent.addView(root);
        return new SettingOptionTextButtonBinding(DataBindingUtil.getDefaultComponent(), root);
    }

    public void setLabel(@Nullable String label) {
        this.mLabel = label;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Applies the text now instead of at the next scheduled rebind.
        executePendingBindings();
    }

    @Nullable
    public String getLabel() {
        return mLabel;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Clearing under the same lock the setter takes means that a label set during this
            // pass keeps its bit.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) button.setText(mLabel);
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
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
