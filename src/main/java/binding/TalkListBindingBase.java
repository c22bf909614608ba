/*
 * Exposes seven typed views of one layout, including a TalkListView and an EditText, as final
 * fields fixed at construction. The concrete binding casts them from mapped slots and passes them
 * in; there are no bindable variables.
 */
package binding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import mong.moptt.chat.TalkListView;

public abstract class TalkListBindingBase extends ViewDataBinding {

    @SuppressWarnings({"unused"})
    @NonNull
    public final  TalkListView talkList;
    @NonNull
    public final  TextView placeholderText;
    @NonNull
    public final  LinearLayout inputLayout;
    @NonNull
    public final  View divider;
    @NonNull
    public final  EditText messageEdit;
    @NonNull
    public final  TextView sendText;
    @NonNull
    public final  LinearLayout bottomLayout;

    /**
     * Parameters of the same type, such as the two TextViews and the two LinearLayouts, are told
     * apart only by position, so a reordered call still compiles but swaps the fields.
     */
    protected TalkListBindingBase(Object bindingComponent, View root, int localFieldCount,
         TalkListView talkList, TextView placeholderText, LinearLayout inputLayout, View divider,
         EditText messageEdit, TextView sendText, LinearLayout bottomLayout) {
        super( bindingComponent, root, localFieldCount);
        this.talkList = talkList;
        this.placeholderText = placeholderText;
        this.inputLayout = inputLayout;
        this.divider = divider;
        this.messageEdit = messageEdit;
        this.sendText = sendText;
        this.bottomLayout = bottomLayout;
    }

}
