/*
 * Maps layout resources to their data-binding classes for the androidx data binding library. A
 * static table turns each of 16 layout resource ids into a local index from 1 to 16. getDataBinder
 * switches on that index, checks that the root view's tag is the expected "layout/<name>_0" string
 * and builds the matching binding. getLayoutId goes the other way, from tag string to resource id,
 * through a map held in a nested class. collectDependencies adds the library's base adapters
 * mapper so that mapper can also be consulted.
 */
package mong.moptt;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import binding.BoardListBinding;
import binding.HeaderPagerBinding;
import binding.ComposeBindingImpl;
import binding.ItemCardBindingImpl;
import binding.ItemPostBindingImpl;
import binding.NotificationSettingBindingImpl;
import binding.PagerBindingImpl;
import binding.PostContentBindingImpl;
import binding.PostEditBindingImpl;
import binding.PostListActivityBinding;
import binding.ProfileBinding;
import binding.SettingOptionCustomPickerBinding;
import binding.SettingOptionTextButtonBinding;
import binding.SettingsActivityBinding;
import binding.TalkListActivityBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * SparseIntArray.get returns 0 for a missing key, so local indexes start at 1 and 0 means the
     * layout is not handled here.
     */
    private static final SparseIntArray layoutIdByResId = new SparseIntArray(16);;
    static {
        // Each index here must equal a case label in getDataBinder; adding a layout needs an entry
        // here, a case and a key in InnerLayoutIdLookup.
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.board_list_activity, 1);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.profile_profile_activity, 2);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.main_activity, 3);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.marrow_activity, 4);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.notification_settings_activity, 5);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.poll_list_activity, 6);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.post_content_activity, 7);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.post_edit_activity, 8);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.post_hot_item_native_ad, 9);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.post_item_native_ad, 10);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.post_list_activity, 11);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.s_option_custom_picker, 12);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.s_option_text_button, 13);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.settings_activity, 14);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.settings_options, 15);
        DataBinderMapperImpl.layoutIdByResId.put(R.layout.talk_list_activity, 16);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // A single dependency, the base adapters mapper from the data binding library.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // An unknown layoutId gives 0, which skips the switch and reaches the final return null.
        int localizedLayoutId = DataBinderMapperImpl.layoutIdByResId.get(layoutId);
        if(localizedLayoutId > 0) {
            // For a known layout, a view without a tag is an error (RuntimeException), not a null
            // result.
            Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Each case accepts exactly one tag, with the suffix "_0"; any other tag, such as a
            // different suffix, throws IllegalArgumentException naming the layout.
            switch(localizedLayoutId) {
                case  1: {
                    // The binding class for each layout is fixed by this switch, not by any naming
                    // rule. For example, profile_profile_activity yields ProfileBinding.
                    if("layout/board_list_activity_0".equals(tag)) {
                        return new BoardListBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for board_list_activity is invalid. Received: " + tag);
                }
                case  2: {
                    if("layout/profile_profile_activity_0".equals(tag)) {
                        return new ProfileBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for profile_profile_activity is invalid. Received: " + tag);
                }
                // main_activity is bound by HeaderPagerBinding.
                case  3: {
                    if("layout/main_activity_0".equals(tag)) {
                        return new HeaderPagerBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for main_activity is invalid. Received: " + tag);
                }
                case  4: {
                    if("layout/marrow_activity_0".equals(tag)) {
                        return new ComposeBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for marrow_activity is invalid. Received: " + tag);
                }
                case  5: {
                    if("layout/notification_settings_activity_0".equals(tag)) {
                        return new NotificationSettingBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for notification_settings_activity is invalid. Received: " + tag);
                }
                // poll_list_activity is bound by PagerBindingImpl.
                case  6: {
                    if("layout/poll_list_activity_0".equals(tag)) {
                        return new PagerBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for poll_list_activity is invalid. Received: " + tag);
                }
                case  7: {
                    if("layout/post_content_activity_0".equals(tag)) {
                        return new PostContentBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for post_content_activity is invalid. Received: " + tag);
                }
                case  8: {
                    if("layout/post_edit_activity_0".equals(tag)) {
                        return new PostEditBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for post_edit_activity is invalid. Received: " + tag);
                }
                // Both native ad layouts bind to item classes: post_hot_item_native_ad to
                // ItemPostBindingImpl here and post_item_native_ad to ItemCardBindingImpl in case
                // 10.
                case  9: {
                    if("layout/post_hot_item_native_ad_0".equals(tag)) {
                        return new ItemPostBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for post_hot_item_native_ad is invalid. Received: " + tag);
                }
                case  10: {
                    if("layout/post_item_native_ad_0".equals(tag)) {
                        return new ItemCardBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for post_item_native_ad is invalid. Received: " + tag);
                }
                case  11: {
                    if("layout/post_list_activity_0".equals(tag)) {
                        return new PostListActivityBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for post_list_activity is invalid. Received: " + tag);
                }
                case  12: {
                    if("layout/s_option_custom_picker_0".equals(tag)) {
                        return new SettingOptionCustomPickerBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for s_option_custom_picker is invalid. Received: " + tag);
                }
                case  13: {
                    if("layout/s_option_text_button_0".equals(tag)) {
                        return new SettingOptionTextButtonBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for s_option_text_button is invalid. Received: " + tag);
                }
                case  14: {
                    if("layout/settings_activity_0".equals(tag)) {
                        return new SettingsActivityBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for settings_activity is invalid. Received: " + tag);
                }
                case  15: {
                    if("layout/settings_options_0".equals(tag)) {
                        // Fully qualified because SettingsBinding is not among the imports.
                        return new binding.SettingsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for settings_options is invalid. Received: " + tag);
                }
                case  16: {
                    if("layout/talk_list_activity_0".equals(tag)) {
                        return new TalkListActivityBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for talk_list_activity is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for layout ids missing from layoutIdByResId, since every case either
        // returns or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null before any lookup.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = DataBinderMapperImpl.layoutIdByResId.get(layoutId);
        if(localizedLayoutId > 0) {
            Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // The app's layouts declare no variables, so the only BR id is 0 ("_all").
        return localId == 0 ? "_all" : null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        // The explicit null check avoids a NullPointerException when unboxing a missing key.
        return tmpVal == null ? 0 : tmpVal;
    }

    /**
     * Because the map sits in a nested class, its static block runs only when the class is first
     * used, which is the first getLayoutId call with a non-null tag.
     */
    private abstract static class InnerLayoutIdLookup {
        /**
         * Keys must match the tags getDataBinder checks, character for character.
         */
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(16);
        static {
            InnerLayoutIdLookup.sKeys.put("layout/board_list_activity_0", R.layout.board_list_activity);
            InnerLayoutIdLookup.sKeys.put("layout/profile_profile_activity_0", R.layout.profile_profile_activity);
            InnerLayoutIdLookup.sKeys.put("layout/main_activity_0", R.layout.main_activity);
            InnerLayoutIdLookup.sKeys.put("layout/marrow_activity_0", R.layout.marrow_activity);
            InnerLayoutIdLookup.sKeys.put("layout/notification_settings_activity_0", R.layout.notification_settings_activity);
            InnerLayoutIdLookup.sKeys.put("layout/poll_list_activity_0", R.layout.poll_list_activity);
            InnerLayoutIdLookup.sKeys.put("layout/post_content_activity_0", R.layout.post_content_activity);
            InnerLayoutIdLookup.sKeys.put("layout/post_edit_activity_0", R.layout.post_edit_activity);
            InnerLayoutIdLookup.sKeys.put("layout/post_hot_item_native_ad_0", R.layout.post_hot_item_native_ad);
            InnerLayoutIdLookup.sKeys.put("layout/post_item_native_ad_0", R.layout.post_item_native_ad);
            InnerLayoutIdLookup.sKeys.put("layout/post_list_activity_0", R.layout.post_list_activity);
            InnerLayoutIdLookup.sKeys.put("layout/s_option_custom_picker_0", R.layout.s_option_custom_picker);
            InnerLayoutIdLookup.sKeys.put("layout/s_option_text_button_0", R.layout.s_option_text_button);
            InnerLayoutIdLookup.sKeys.put("layout/settings_activity_0", R.layout.settings_activity);
            InnerLayoutIdLookup.sKeys.put("layout/settings_options_0", R.layout.settings_options);
            InnerLayoutIdLookup.sKeys.put("layout/talk_list_activity_0", R.layout.talk_list_activity);
        }
    }
}
