package binding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding of layout/post_content_activity (PostContentActivity): the tagged root only; the screen finds its views itself.
 */
public class PostContentBindingImpl extends RootOnlyBinding {

    public PostContentBindingImpl(Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
