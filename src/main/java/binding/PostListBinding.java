/*
 * Base for the post list bindings: it holds the chat button view and the screen, and leaves to the
 * subclass how setActivity stores the screen and rebinds.
 */
package binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import mong.moptt.PostListActivity;

/**
 * Holds the post list screen's bound views; the screen is the one variable.
 */
public abstract class PostListBinding extends ViewDataBinding {

    @NonNull
    public final View menuButton;

    /**
     * Read by the subclass when it binds the click.
     */
    @Nullable
    protected PostListActivity mActivity;

    protected PostListBinding(Object bindingComponent, View root, int localFieldCount, View menuButton) {
        super(bindingComponent, root, localFieldCount);
        this.menuButton = menuButton;
    }

    public abstract void setActivity(@Nullable PostListActivity activity);
}
