/*
 * Finds a settings row's label and container once and binds nothing. mapBindings fills a
 * three-slot array from the ids below, and the constructor keeps slots 1 and 2. The binding
 * methods are empty, so hasPendingBindings stays false and no rebind is ever requested.
 */
package binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mong.moptt.R;

/**
 * Binding of layout/s_option_picker (SettingOptionPickerView): the label and the container the
 * view puts its spinner in. It has no variables.
 */
public class SettingOptionPickerBinding extends ViewDataBinding {

    @NonNull
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    static {
        // Slot 0 of the array is the root; the two views take slots 1 and 2.
        viewIdToIndex.put(R.id.label, 1);
        viewIdToIndex.put(R.id.container, 2);
    }

    @NonNull
    public final TextView label;
    @NonNull
    public final FrameLayout container;

    public SettingOptionPickerBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, viewIdToIndex));
    }

    private SettingOptionPickerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.label = (TextView) bindings[1];
        this.container = (FrameLayout) bindings[2];
        // There is no invalidateAll call here, as there are no dirty bits to set.
        setRootTag(root);
    }

    @NonNull
    public static SettingOptionPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so that the row itself is returned; parent must not be null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.s_option_picker, parent, false);
        if (attachToParent) parent.addView(root);
        return new SettingOptionPickerBinding(DataBindingUtil.getDefaultComponent(), root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Rejects every id, since the layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
