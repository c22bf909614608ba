/*
 * Declares the eight typed views and seven @Bindable variables of a form layout, and leaves the
 * setters to a concrete binding such as ProfileBinding. The views are final and fixed at
 * construction. The variables are protected so the subclass can write them in its setters and read
 * them during executeBindings.
 */
package binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

public abstract class ProfileBindingBase extends ViewDataBinding {

    @NonNull
    public final  Button primaryButton;
    @NonNull
    public final  Button secondaryButton;
    @NonNull
    public final  EditText inputEdit;
    @NonNull
    public final  TextView inputLabel;
    @NonNull
    public final  LinearLayout inputLayout;
    @NonNull
    public final  EditText hintEdit;
    @NonNull
    public final  TextView summaryView;
    @NonNull
    public final  LinearLayout footerLayout;

    @Bindable
    protected String hintText;
    @Bindable
    protected String detailText;
    @Bindable
    protected View.OnClickListener primaryClickListener;
    @Bindable
    protected String labelText;
    @Bindable
    protected View.OnClickListener secondaryClickListener;
    @Bindable
    protected String inputText;
    @Bindable
    protected String summaryText;

    /**
     * Takes the views in the order the subclass casts them from the mapped slots. Parameters of
     * the same type, such as the two Buttons or the two LinearLayouts, are told apart only by
     * position. localFieldCount goes straight to ViewDataBinding.
     */
    protected ProfileBindingBase(Object bindingComponent, View root, int localFieldCount,
         Button primaryButton, Button secondaryButton, EditText inputEdit, TextView inputLabel,
         LinearLayout inputLayout, EditText hintEdit, TextView summaryView,
         LinearLayout footerLayout) {
        super( bindingComponent, root, localFieldCount);
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.inputEdit = inputEdit;
        this.inputLabel = inputLabel;
        this.inputLayout = inputLayout;
        this.hintEdit = hintEdit;
        this.summaryView = summaryView;
        this.footerLayout = footerLayout;
    }

    /**
     * In ProfileBinding each implementation stores the value, marks it dirty and requests a
     * rebind; none of them touches a view directly.
     */
    public abstract void setDetailText(@Nullable String detailText);
    public abstract void setSummaryText(@Nullable String summaryText);
    public abstract void setPrimaryClickListener(@Nullable View.OnClickListener onClickListener);
    public abstract void setSecondaryClickListener(@Nullable View.OnClickListener onClickListener);
    public abstract void setLabelText(@Nullable String labelText);
}
