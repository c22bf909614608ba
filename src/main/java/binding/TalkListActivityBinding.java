/*
 * Looks up the conversation list's four views by id once, in the constructor, and binds nothing
 * afterwards. The binding methods are empty, so there are never pending bindings.
 */
package binding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import mong.moptt.R;
import mong.moptt.chat.TalkListView;

/**
 * Binding of the conversation list layout (talk_list_activity, set by TalkListActivity as
 * activity_talklist). The layout has no variables, so there is nothing to bind.
 */
public class TalkListActivityBinding extends ViewDataBinding {
    @NonNull
    public final TalkListView talkListView;
    @NonNull
    public final LinearLayout errorBanner;
    @NonNull
    public final TextView errorText;
    @NonNull
    public final EditText searchInput;

    public TalkListActivityBinding(Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Each lookup searches the root's tree; these ids must be present in the inflated layout
        // for the fields to hold views.
        this.talkListView = root.findViewById(R.id.talkListView);
        this.errorBanner = root.findViewById(R.id.errorBanner);
        this.errorText = root.findViewById(R.id.errorText);
        this.searchInput = root.findViewById(R.id.searchInput);
        // The root's tag is cleared before setRootTag records this binding on the root.
        root.setTag(null);
        setRootTag(root);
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Rejects every id, as there are no layout variables.
        return false;
    }
}
