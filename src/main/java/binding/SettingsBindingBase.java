/*
 * Holds the settings rows' views as final fields, along with the two variables the subclass binds:
 * the screen and the user. The constructor stores each view it is given by position, so a subclass
 * must pass the views in exactly the declared parameter order. Many parameters share a type, so a
 * swapped argument still compiles and binds the wrong view. The getters return the stored
 * variables. Setting them, and deciding how a change reaches the views, is left to the subclass.
 * setVariable rejects every id, so only setActivity and setUser set the variables.
 */
package binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.firebase.auth.FirebaseUser;

import mong.moptt.SettingsActivity;
import mong.moptt.view.SettingOptionCustomPickerView;
import mong.moptt.view.SettingOptionPickerView;
import mong.moptt.view.SettingOptionTextButton;

/**
 * The views and variables of layout/settings_options (the settings rows); SettingsBinding binds
 * them. The constructor takes the views in the order SettingsBinding passes them.
 */
public abstract class SettingsBindingBase extends ViewDataBinding {
    /**
     * Each field is the view passed in the same position; none is looked up here.
     */
    @NonNull public final SettingOptionPickerView connectionModePicker;
    @NonNull public final AppCompatCheckedTextView option5;
    @NonNull public final AppCompatCheckedTextView option1;
    @NonNull public final SettingOptionPickerView themePicker;
    @NonNull public final SettingOptionCustomPickerView customPicker1;
    @NonNull public final SettingOptionPickerView startupPagePicker;
    @NonNull public final SettingOptionPickerView nonOverlapPick;
    @NonNull public final SettingOptionPickerView backGesturePicker;
    @NonNull public final SettingOptionTextButton blacklistButton;
    @NonNull public final Button initEula;
    @NonNull public final LinearLayout accountSection;
    @NonNull public final SettingOptionCustomPickerView customPicker3;
    @NonNull public final SettingOptionPickerView backgroundPicker;
    @NonNull public final AppCompatCheckedTextView option2;
    @NonNull public final SettingOptionCustomPickerView customPicker5;
    @NonNull public final SettingOptionCustomPickerView customPicker4;
    @NonNull public final AppCompatCheckedTextView option4;
    @NonNull public final ScrollView container;
    @NonNull public final SettingOptionCustomPickerView customPicker0;
    @NonNull public final AppCompatCheckedTextView option6PttCcShareLink;
    @NonNull public final AppCompatCheckedTextView settingsHidePollDetail;
    @NonNull public final AppCompatCheckedTextView option3;
    @NonNull public final AppCompatCheckedTextView settingsHidePoll;
    @NonNull public final SettingOptionCustomPickerView customPicker2;
    @NonNull public final AppCompatCheckedTextView option7;

    /**
     * Set only through the subclass's setActivity and read by getActivity.
     */
    @Nullable protected SettingsActivity mActivity;
    /**
     * Null until setUser gives a user.
     */
    @Nullable protected FirebaseUser mUser;

    /**
     * Order matters: the parameters are assigned one to one, in the order the fields are listed.
     */
    protected SettingsBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount,
            SettingOptionPickerView connectionModePicker, AppCompatCheckedTextView option5,
            AppCompatCheckedTextView option1, SettingOptionPickerView themePicker,
            SettingOptionCustomPickerView customPicker1, SettingOptionPickerView startupPagePicker,
            SettingOptionPickerView nonOverlapPick, SettingOptionPickerView backGesturePicker,
            SettingOptionTextButton blacklistButton, Button initEula, LinearLayout accountSection,
            SettingOptionCustomPickerView customPicker3, SettingOptionPickerView backgroundPicker,
            AppCompatCheckedTextView option2, SettingOptionCustomPickerView customPicker5,
            SettingOptionCustomPickerView customPicker4, AppCompatCheckedTextView option4,
            ScrollView container, SettingOptionCustomPickerView customPicker0,
            AppCompatCheckedTextView option6PttCcShareLink, AppCompatCheckedTextView settingsHidePollDetail,
            AppCompatCheckedTextView option3, AppCompatCheckedTextView settingsHidePoll,
            SettingOptionCustomPickerView customPicker2, AppCompatCheckedTextView option7) {
        // localFieldCount goes to the base class unchanged, which sizes its observer slots by it.
        super(bindingComponent, root, localFieldCount);
        this.connectionModePicker = connectionModePicker;
        this.option5 = option5;
        this.option1 = option1;
        this.themePicker = themePicker;
        this.customPicker1 = customPicker1;
        this.startupPagePicker = startupPagePicker;
        this.nonOverlapPick = nonOverlapPick;
        this.backGesturePicker = backGesturePicker;
        this.blacklistButton = blacklistButton;
        this.initEula = initEula;
        this.accountSection = accountSection;
        this.customPicker3 = customPicker3;
        this.backgroundPicker = backgroundPicker;
        this.option2 = option2;
        this.customPicker5 = customPicker5;
        this.customPicker4 = customPicker4;
        this.option4 = option4;
        this.container = container;
        this.customPicker0 = customPicker0;
        this.option6PttCcShareLink = option6PttCcShareLink;
        this.settingsHidePollDetail = settingsHidePollDetail;
        this.option3 = option3;
        this.settingsHidePoll = settingsHidePoll;
        this.customPicker2 = customPicker2;
        this.option7 = option7;
    }

    /**
     * The subclass stores the screen in mActivity and decides how and when the views are rebound.
     */
    public abstract void setActivity(@Nullable SettingsActivity activity);

    /**
     * The subclass stores the user in mUser and decides how the views follow it.
     */
    public abstract void setUser(@Nullable FirebaseUser user);

    @Nullable
    public SettingsActivity getActivity() {
        return mActivity;
    }

    @Nullable
    public FirebaseUser getUser() {
        return mUser;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No ids are matched; callers must use the typed setters.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is tracked here, so this never reports a change.
        return false;
    }
}
