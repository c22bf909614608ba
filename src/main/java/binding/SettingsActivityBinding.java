/*
 * Wraps the settings screen root and hands all binding work to the included rows' binding:
 * executeBindings, hasPendingBindings and invalidateAll each pass straight to accountView.
 */
package binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mong.moptt.AppSettings;
import mong.moptt.R;

/**
 * Binding of layout/settings_activity: the settings rows (layout/settings_options, included as
 * accountView) and the settings variable.
 */
public class SettingsActivityBinding extends ViewDataBinding {

    @NonNull
    public final SettingsBinding accountView;
    @Nullable
    private AppSettings mSettings;

    public SettingsActivityBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The rows' binding is built on the included view, found by id, and shares this binding
        // component.
        this.accountView = new SettingsBinding(bindingComponent, root.findViewById(R.id.accountView));
        root.setTag(null);
        setRootTag(root);
    }

    public void setSettings(@Nullable AppSettings settings) {
        // The value is only stored: nothing marks a change or rebinds, so no view reflects it.
        this.mSettings = settings;
    }

    @Nullable
    public AppSettings getSettings() {
        return mSettings;
    }

    @Override
    protected void executeBindings() {
        accountView.executePendingBindings();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports pending bindings only when the rows have them; this binding has no bits of its
        // own.
        return accountView.hasPendingBindings();
    }

    @Override
    public void invalidateAll() {
        accountView.invalidateAll();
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
