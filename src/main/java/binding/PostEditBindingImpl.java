package binding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding of layout/post_edit_activity (PostEditActivity): the tagged root only; the screen finds its views itself.
 */
public class PostEditBindingImpl extends RootOnlyBinding {

    public PostEditBindingImpl(Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
