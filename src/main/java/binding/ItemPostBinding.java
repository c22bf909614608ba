/*
 * Holds the icon, title and subtitle views of the hot-post native ad row and inflates that row.
 * inflate never attaches the row during inflation. It adds the row to the parent only when asked
 * and a parent exists, then returns an ItemPostBindingImpl, which looks all three views up by id.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import mong.moptt.R;

/**
 * Views of layout/post_hot_item_native_ad, the native ad row of a hot-post list.
 */
public abstract class ItemPostBinding extends ViewDataBinding {

    @NonNull
    public final ImageView adIcon;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    protected ItemPostBinding(Object bindingComponent, View root, int localFieldCount, ImageView adIcon, TextView titleText, TextView subtitleText) {
        super(bindingComponent, root, localFieldCount);
        this.adIcon = adIcon;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @NonNull
    public static ItemPostBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflating with attachToRoot false returns the row itself rather than the parent, so the
        // binding is built on the row.
        View view = inflater.inflate(R.layout.post_hot_item_native_ad, root, false);
        if (attachToRoot && root != null) {
            root.addView(view);
        }
        return new ItemPostBindingImpl(null, view);
    }
}
