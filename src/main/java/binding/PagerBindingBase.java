/*
 * Exposes six typed views of one layout, including a CustomViewPager and two page indicators, as
 * final fields set once in the constructor, so code holding the binding reaches them without view
 * lookups. It declares no bindable variables and no abstract setters, so a concrete subclass only
 * has to map view slots and pass them in.
 */
package binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import mong.moptt.view.CustomViewPager;
import mong.moptt.view.HeaderBackgroundView;
import mong.moptt.view.MoPttPageIndicator;
import mong.moptt.view.MoPttPageIndicatorCircle;

public abstract class PagerBindingBase extends ViewDataBinding {

    @SuppressWarnings({"unused"})
    @NonNull
    public final  LinearLayout contentLayout;
    @NonNull
    public final  HeaderBackgroundView headerBackground;
    @NonNull
    public final  MoPttPageIndicator pageIndicator;
    @NonNull
    public final  MoPttPageIndicatorCircle pageIndicatorCircle;
    @NonNull
    public final  TextView titleText;
    @NonNull
    public final  CustomViewPager viewPager;

    /**
     * Each argument is stored as given, and nothing here checks it for null; localFieldCount goes
     * unchanged to ViewDataBinding.
     */
    protected PagerBindingBase(Object bindingComponent, View root, int localFieldCount,
         LinearLayout contentLayout, HeaderBackgroundView headerBackground,
         MoPttPageIndicator pageIndicator, MoPttPageIndicatorCircle pageIndicatorCircle,
         TextView titleText, CustomViewPager viewPager) {
        super( bindingComponent, root, localFieldCount);
        this.contentLayout = contentLayout;
        this.headerBackground = headerBackground;
        this.pageIndicator = pageIndicator;
        this.pageIndicatorCircle = pageIndicatorCircle;
        this.titleText = titleText;
        this.viewPager = viewPager;
    }

}
