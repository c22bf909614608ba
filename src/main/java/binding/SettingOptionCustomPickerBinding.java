/*
 * Binds a settings row's text and its value's click listener. Each setter stores its value, sets
 * its own dirty bit (0x1 for the label, 0x2 for the listener) and binds at once through
 * executePendingBindings. executeBindings takes and clears the bits under the lock and applies
 * only the parts that are marked. invalidateAll marks both bits, so the constructor's call writes
 * the current values, both still null, to the views at the next rebind.
 */
package binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mong.moptt.R;

/**
 * Binding of layout/s_option_custom_picker (SettingOptionCustomPickerView). Variables: label (the
 * row's text) and onPickerClick (the value's click listener).
 */
public class SettingOptionCustomPickerBinding extends ViewDataBinding {

    @NonNull
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    static {
        // Slots 1 and 2 of the array that mapBindings fills; slot 0 is the root.
        viewIdToIndex.put(R.id.label, 1);
        viewIdToIndex.put(R.id.pickerView, 2);
    }

    @NonNull
    private final TextView labelView;
    @NonNull
    public final TextView pickerView;
    @Nullable
    private String mLabel;
    @Nullable
    private View.OnClickListener mOnPickerClick;

    /**
     * Bit 0x1 marks the label and 0x2 the listener; the value is -1 until the constructor's
     * invalidateAll sets it to 0x3.
     */
    private long mDirtyFlags = -1L;

    public SettingOptionCustomPickerBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, viewIdToIndex));
    }

    private SettingOptionCustomPickerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.labelView = (TextView) bindings[1];
        this.pickerView = (TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static SettingOptionCustomPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so the inflater returns the row itself; when attachToParent
        // is true, parent must not be null.
        View root = inflater.inflate(R.layout.s_option_custom_picker, parent, false);
        if (attachToParent) parent.addView(root);
        return new SettingOptionCustomPickerBinding(DataBindingUtil.getDefaultComponent(), root);
    }

    public void setLabel(@Nullable String label) {
        this.mLabel = label;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Applies the change at once instead of waiting for a scheduled rebind.
        executePendingBindings();
    }

    @Nullable
    public String getLabel() {
        return mLabel;
    }

    public void setOnPickerClick(@Nullable View.OnClickListener onPickerClick) {
        this.mOnPickerClick = onPickerClick;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        executePendingBindings();
    }

    @Nullable
    public View.OnClickListener getOnPickerClick() {
        return mOnPickerClick;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) labelView.setText(mLabel);
        // The two bits are checked separately, so setting the label leaves the listener untouched
        // and the reverse.
        if ((dirtyFlags & 0x2L) != 0) pickerView.setOnClickListener(mOnPickerClick);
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
            mDirtyFlags = 0x3L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variable ids are matched here; the typed setters above are the only way to set the
        // values.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
