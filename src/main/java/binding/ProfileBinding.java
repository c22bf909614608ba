/*
 * Drives a form-like layout from string and click-listener variables declared in
 * ProfileBindingBase. Each setter stores its value, raises its own dirty bit, notifies observers
 * and asks for a rebind. executeBindings later takes the accumulated bits and refreshes only the
 * views whose mask they hit. The full-rebind bit 0x80, which invalidateAll sets from the
 * constructor, is part of every mask, so the first pass fills every view. setVariable lets generic
 * code reach the same setters by numeric id.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class ProfileBinding extends ProfileBindingBase  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Keys are view ids mapped to slots 8 to 11; slots 0 to 7 are found by mapBindings through the
     * views' binding tags, which the constructor then clears with setTag(null).
     */
    @NonNull
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    static {
        viewIdToIndex.put(2131362718, 8);
        viewIdToIndex.put(2131362114, 9);
        viewIdToIndex.put(2131362773, 10);
        viewIdToIndex.put(2131362013, 11);
    }
    @NonNull
    private final RelativeLayout rootLayout;
    @NonNull
    private final TextView labelView;
    @NonNull
    private final TextView summaryView2;
    @NonNull
    private final TextView detailView;

    /**
     * Bit map: 0x1 labelText, 0x2 primaryClickListener, 0x4 summaryText, 0x10 detailText, 0x20
     * secondaryClickListener, 0x80 full rebind.
     */
    private long mDirtyFlags = -1L;

    public ProfileBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding
                .mapBindings(bindingComponent, root, 12, includedLayouts, viewIdToIndex));
    }

    private ProfileBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (Button) bindings[4]
                , (Button) bindings[7]
                , (EditText) bindings[5]
                , (TextView) bindings[11]
                , (LinearLayout) bindings[9]
                , (EditText) bindings[2]
                , (TextView) bindings[8]
                , (LinearLayout) bindings[10]);
        // These tags were read by mapBindings to locate each view; they are reset to null now that
        // the views are held in fields.
        this.primaryButton.setTag(null);
        this.secondaryButton.setTag(null);
        this.inputEdit.setTag(null);
        this.hintEdit.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.labelView = (TextView) bindings[1];
        this.labelView.setTag(null);
        this.summaryView2 = (TextView) bindings[3];
        this.summaryView2.setTag(null);
        this.detailView = (TextView) bindings[6];
        this.detailView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Returns true while any bit left by a setter or invalidateAll has not yet been consumed by
     * executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes each known variable id to its typed setter. A value of the wrong type fails with
     * ClassCastException, and an unknown id returns false without changing anything.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        switch (variableId) {
            case 4: setDetailText((String) variable); return true;
            case 9: setSummaryText((String) variable); return true;
            case 11: setPrimaryClickListener((View.OnClickListener) variable); return true;
            case 12: setSecondaryClickListener((View.OnClickListener) variable); return true;
            case 13: setLabelText((String) variable); return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Stores the text and raises bit 0x10 before notifying, so the next executeBindings updates
     * detailView's text and visibility; the notification id is the same one setVariable maps to
     * this setter.
     */
    @Override
    public void setDetailText(@Nullable String detailText) {
        this.detailText = detailText;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    /**
     * Raises bit 0x2, which executeBindings tests under mask 0x82.
     */
    @Override
    public void setPrimaryClickListener(@Nullable View.OnClickListener primaryClickListener) {
        this.primaryClickListener = primaryClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    /**
     * Raises bit 0x1, which on its own triggers only the labelView text update under mask 0x81.
     */
    @Override
    public void setLabelText(@Nullable String labelText) {
        this.labelText = labelText;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }
    /**
     * Raises bit 0x20, which executeBindings tests under mask 0xa0.
     */
    @Override
    public void setSecondaryClickListener(@Nullable View.OnClickListener secondaryClickListener) {
        this.secondaryClickListener = secondaryClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    /**
     * Raises bit 0x4; both the text and the visibility of summaryView2 follow it.
     */
    @Override
    public void setSummaryText(@Nullable String summaryText) {
        this.summaryText = summaryText;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Snapshot and reset under the lock, so a setter running concurrently leaves its bit for
        // the next pass instead of losing it.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each field is read into a local once, so every view in this pass sees one value per
        // variable even if a setter runs meanwhile.
        java.lang.String labelText = this.labelText;
        android.view.View.OnClickListener primaryClickListener = this.primaryClickListener;
        java.lang.String summaryText = this.summaryText;
        java.lang.String inputText = this.inputText;
        java.lang.String detailText = this.detailText;
        android.view.View.OnClickListener secondaryClickListener = this.secondaryClickListener;
        java.lang.String hintText = this.hintText;
        int summaryViewAndroidViewGONESummaryViewAndroidViewVISIBLE = 0;
        int detailViewAndroidViewGONEDetailViewAndroidViewVISIBLE = 0;

        // Example: setSummaryText("abc") leaves bit 0x4, which meets mask 0x84, so the text is set
        // and summaryView2 becomes VISIBLE; setSummaryText(null) makes it GONE. Only null hides
        // the view; an empty string keeps it visible.
        if (((dirtyFlags & 0x84L) != 0)) {

            boolean summaryTextIsEmpty = (summaryText) == null;
            if (((dirtyFlags & 0x84L) != 0)) {
                dirtyFlags |= summaryTextIsEmpty ? 0x400L : 0x800L;
            }
            summaryViewAndroidViewGONESummaryViewAndroidViewVISIBLE = ((summaryTextIsEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // Same rule for detailText under mask 0x90: null gives GONE, and any other value gives
        // VISIBLE.
        if (((dirtyFlags & 0x90L) != 0)) {

            boolean detailTextIsEmpty = (detailText) == null;
            if (((dirtyFlags & 0x90L) != 0)) {
                dirtyFlags |= detailTextIsEmpty ? 0x100L : 0x200L;
            }
            detailViewAndroidViewGONEDetailViewAndroidViewVISIBLE = ((detailTextIsEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        if ((dirtyFlags & 0xa0L) != 0) {

            this.primaryButton.setOnClickListener(secondaryClickListener);
        }
        if ((dirtyFlags & 0x82L) != 0) {

            this.secondaryButton.setOnClickListener(primaryClickListener);
        }
        // inputEdit, and hintEdit below, refresh on the full-rebind bit 0x80 or on their own bits
        // 0x8 and 0x40.
        if ((dirtyFlags & 0x88L) != 0) {

            TextViewBindingAdapter.setText(this.inputEdit, inputText);
        }
        if ((dirtyFlags & 0xc0L) != 0) {

            TextViewBindingAdapter.setText(this.hintEdit, hintText);
        }
        if ((dirtyFlags & 0x81L) != 0) {

            TextViewBindingAdapter.setText(this.labelView, labelText);
        }
        if ((dirtyFlags & 0x84L) != 0) {

            TextViewBindingAdapter.setText(this.summaryView2, summaryText);
            this.summaryView2.setVisibility(summaryViewAndroidViewGONESummaryViewAndroidViewVISIBLE);
        }
        if ((dirtyFlags & 0x90L) != 0) {

            TextViewBindingAdapter.setText(this.detailView, detailText);
            this.detailView.setVisibility(detailViewAndroidViewGONEDetailViewAndroidViewVISIBLE);
        }
    }

    /**
     * Replaces all pending bits with 0x80 rather than OR-ing into them; because every mask in
     * executeBindings includes 0x80, the next pass rewrites every view anyway.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x80L;
        }
        super.requestRebind();
    }
}
