/*
 * The concrete binding of the post-list ad row finds the icon and title by id in the given root
 * and passes them up with no observed fields, and every binding hook does nothing.
 */
package binding;

import android.view.View;

import androidx.annotation.Nullable;

import mong.moptt.R;

/**
 * The layout has no variables, so there is nothing to rebind.
 */
public class ItemCardBindingImpl extends ItemCardBinding {

    public ItemCardBindingImpl(@Nullable Object bindingComponent, View root) {
        // findViewById returns null when an id is absent, so the non-null fields depend on the
        // layout containing both ad_icon and title_text.
        super(bindingComponent, root, 0, root.findViewById(R.id.ad_icon), root.findViewById(R.id.title_text));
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
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
