package binding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding of layout/marrow_activity (MarrowActivity): the tagged root only; the screen finds its views itself.
 */
public class ComposeBindingImpl extends RootOnlyBinding {

    public ComposeBindingImpl(Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
