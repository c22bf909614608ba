/*
 * Binds a settings layout to two variables, a SettingsActivity and a FirebaseUser. setActivity and
 * setUser store their value, raise bit 0x2 or 0x1, notify observers and request a rebind, while
 * invalidateAll sets bit 0x4 for a full pass. executeBindings takes the bits and wraps activity
 * methods in reusable click listeners when the activity changed. It also shows or hides the
 * account section and user id text depending on the user, and on a full pass hides a fixed set of
 * option views. Each nested listener class forwards a click to one activity method.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.firebase.auth.FirebaseUser;

import mong.moptt.SettingsActivity;
import mong.moptt.view.SettingOptionCustomPickerView;
import mong.moptt.view.SettingOptionPickerView;
import mong.moptt.view.SettingOptionTextButton;

public class SettingsBinding extends SettingsBindingBase  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Keys are view ids mapped to slots 13 to 34; slots 0 to 12 are found by mapBindings through
     * binding tags, which the constructor clears afterwards.
     */
    @NonNull
    private static final SparseIntArray viewIndexes = new SparseIntArray();

    static {
        viewIndexes.put(2131362199, 13);
        viewIndexes.put(2131361909, 14);
        viewIndexes.put(2131362348, 15);
        viewIndexes.put(2131362616, 16);
        viewIndexes.put(2131362566, 17);
        viewIndexes.put(2131361908, 18);
        viewIndexes.put(2131362768, 19);
        viewIndexes.put(2131362611, 20);
        viewIndexes.put(2131362619, 21);
        viewIndexes.put(2131362615, 22);
        viewIndexes.put(2131362037, 23);
        viewIndexes.put(2131362070, 24);
        viewIndexes.put(2131362071, 25);
        viewIndexes.put(2131362259, 26);
        viewIndexes.put(2131361911, 27);
        viewIndexes.put(2131361808, 28);
        viewIndexes.put(2131362607, 29);
        viewIndexes.put(2131361994, 30);
        viewIndexes.put(2131362690, 31);
        viewIndexes.put(2131362223, 32);
        viewIndexes.put(2131362552, 33);
        viewIndexes.put(2131362395, 34);
    }
    // views
    @NonNull
    private final SettingOptionTextButton simErrorReportButton;
    @NonNull
    private final SettingOptionTextButton removeDefaultRealmButton;
    @NonNull
    private final LinearLayout footerLayout;
    @NonNull
    private final TextView userIdText;
    @NonNull
    private final SettingOptionTextButton sendDebugInfoButton;
    @NonNull
    private final SettingOptionTextButton resetTutorialButton;
    @NonNull
    private final SettingOptionTextButton removeAppIdButton;
    @NonNull
    private final SettingOptionTextButton removeFcmIdButton;
    @NonNull
    private final SettingOptionTextButton clearImageCacheButton;
    @NonNull
    private final SettingOptionTextButton mediationTestButton;
    // listeners
    @Nullable
    private SimErrorReportListener simErrorReportListener;
    @Nullable
    private RemoveDefaultRealmListener removeDefaultRealmListener;
    @Nullable
    private ResetTutorialListener resetTutorialListener;
    @Nullable
    private RemoveAppIdListener removeAppIdListener;
    @Nullable
    private RemoveFcmIdListener removeFcmIdListener;
    @Nullable
    private ClearImageCacheListener clearImageCacheListener;
    @Nullable
    private MediationTestListener mediationTestListener;
    @Nullable
    private SendDebugInfoListener sendDebugInfoListener;
    @Nullable
    private BlacklistListener blacklistListener;

    /**
     * Bits: 0x1 user, 0x2 activity, 0x4 full rebind; executeBindings also ORs 0x20 to 0x100 into
     * its local copy while choosing values.
     */
    private long mDirtyFlags = -1L;

    /**
     * Walks the inflated tree once; 35 is the slot count, covering slots 0 to 34.
     */
    public SettingsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding
                .mapBindings(bindingComponent, root, 35, includedLayouts, viewIndexes));
    }

    private SettingsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (SettingOptionPickerView) bindings[28]
                , (AppCompatCheckedTextView) bindings[18]
                , (AppCompatCheckedTextView) bindings[14]
                , (SettingOptionPickerView) bindings[27]
                , (SettingOptionCustomPickerView) bindings[30]
                , (SettingOptionPickerView) bindings[23]
                , (SettingOptionPickerView) bindings[24]
                , (SettingOptionPickerView) bindings[25]
                , (SettingOptionTextButton) bindings[3]
                , (Button) bindings[13]
                , (LinearLayout) bindings[1]
                , (SettingOptionCustomPickerView) bindings[32]
                , (SettingOptionPickerView) bindings[26]
                , (AppCompatCheckedTextView) bindings[15]
                , (SettingOptionCustomPickerView) bindings[34]
                , (SettingOptionCustomPickerView) bindings[33]
                , (AppCompatCheckedTextView) bindings[17]
                , (ScrollView) bindings[0]
                , (SettingOptionCustomPickerView) bindings[29]
                , (AppCompatCheckedTextView) bindings[20]
                , (AppCompatCheckedTextView) bindings[22]
                , (AppCompatCheckedTextView) bindings[16]
                , (AppCompatCheckedTextView) bindings[21]
                , (SettingOptionCustomPickerView) bindings[31]
                , (AppCompatCheckedTextView) bindings[19]);
        // Views found through tags have those tags reset to null now that they are held in fields.
        this.blacklistButton.setTag(null);
        this.accountSection.setTag(null);
        this.simErrorReportButton = (SettingOptionTextButton) bindings[10];
        this.simErrorReportButton.setTag(null);
        this.removeDefaultRealmButton = (SettingOptionTextButton) bindings[11];
        this.removeDefaultRealmButton.setTag(null);
        this.footerLayout = (LinearLayout) bindings[12];
        this.footerLayout.setTag(null);
        this.userIdText = (TextView) bindings[2];
        this.userIdText.setTag(null);
        this.sendDebugInfoButton = (SettingOptionTextButton) bindings[4];
        this.sendDebugInfoButton.setTag(null);
        this.resetTutorialButton = (SettingOptionTextButton) bindings[5];
        this.resetTutorialButton.setTag(null);
        this.removeAppIdButton = (SettingOptionTextButton) bindings[6];
        this.removeAppIdButton.setTag(null);
        this.removeFcmIdButton = (SettingOptionTextButton) bindings[7];
        this.removeFcmIdButton.setTag(null);
        this.clearImageCacheButton = (SettingOptionTextButton) bindings[8];
        this.clearImageCacheButton.setTag(null);
        this.mediationTestButton = (SettingOptionTextButton) bindings[9];
        this.mediationTestButton.setTag(null);
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Raises bit 0x2, so the next pass rewires every option button's click listener against the
     * new activity.
     */
    @Override
    public void setActivity(@Nullable SettingsActivity activity) {
        this.mActivity = activity;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Raises bit 0x1, which drives the account section's visibility and the user id text.
     */
    @Override
    public void setUser(@Nullable FirebaseUser user) {
        this.mUser = user;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Snapshot and reset under the lock, so a setter that runs during this pass leaves its bit
        // for the next one.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        FirebaseUser user = this.mUser;
        SettingsActivity activity = this.mActivity;
        ResetTutorialListener resetTutorialListenerGetActivity = null;
        MediationTestListener mediationTestListenerGetActivity = null;
        RemoveDefaultRealmListener removeDefaultRealmListenerGetActivity = null;
        ClearImageCacheListener clearImageCacheListenerGetActivity = null;
        SimErrorReportListener simErrorReportListenerGetActivity = null;
        int userIsNotNullAccountSectionAndroidViewGONEAccountSectionAndroidViewVISIBLE = 0;
        RemoveAppIdListener removeAppIdListenerGetActivity = null;
        SendDebugInfoListener sendDebugInfoListenerGetActivity = null;
        boolean userIsNotNull = false;
        BlacklistListener blacklistListenerGetActivity = null;
        String userUserId = null;
        RemoveFcmIdListener removeFcmIdListenerGetActivity = null;

        // A nonzero result means the user changed or a full pass is running.
        long dirtyFlagsUserDirty = dirtyFlags & 0x5L;
        if (dirtyFlagsUserDirty != 0) {

            userIsNotNull = (user) != (null);
            if (dirtyFlagsUserDirty != 0) {
                // Records the branch in extra local bits: a present user adds 0x140 and an absent
                // one adds 0xa0. Of these, only 0x40 is read later, to decide whether to fetch the
                // uid.
                dirtyFlags |= userIsNotNull ? 0x140L : 0xa0L;
            }
            userIsNotNullAccountSectionAndroidViewGONEAccountSectionAndroidViewVISIBLE = ((userIsNotNull) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // Runs when the activity changed or on a full pass, but only with a non-null activity.
        // With a null activity this block is skipped while the 0x6 block below still runs, so
        // every button gets a null listener. Each listener object is created once and then reused,
        // and setValue points it at the current activity.
        if (((dirtyFlags & 0x6L) != 0) && (activity != null)) {
            // read activity::onResetTutorial

            if (resetTutorialListener == null) {
                resetTutorialListener = new ResetTutorialListener();
            }
            // setValue returns the listener itself for a non-null activity, so this local is the
            // object handed to the button.
            resetTutorialListenerGetActivity = resetTutorialListener.setValue(activity);
            // read activity::onRemoveAppIdClicked

            if (removeAppIdListener == null) {
                removeAppIdListener = new RemoveAppIdListener();
            }
            removeAppIdListenerGetActivity = removeAppIdListener.setValue(activity);
            // read activity::onRemoveFcmIdClicked

            if (removeFcmIdListener == null) {
                removeFcmIdListener = new RemoveFcmIdListener();
            }
            removeFcmIdListenerGetActivity = removeFcmIdListener.setValue(activity);
            // read activity::onSendDebugInformationClicked

            if (sendDebugInfoListener == null) {
                sendDebugInfoListener = new SendDebugInfoListener();
            }
            sendDebugInfoListenerGetActivity = sendDebugInfoListener.setValue(activity);
            // read activity::onSimErrorReportClicked

            if (simErrorReportListener == null) {
                simErrorReportListener = new SimErrorReportListener();
            }
            simErrorReportListenerGetActivity = simErrorReportListener.setValue(activity);
            // read activity::onMediationTestSuiteClicked

            if (mediationTestListener == null) {
                mediationTestListener = new MediationTestListener();
            }
            mediationTestListenerGetActivity = mediationTestListener.setValue(activity);
            // read activity::OnBlacklistClicked

            if (blacklistListener == null) {
                blacklistListener = new BlacklistListener();
            }
            blacklistListenerGetActivity = blacklistListener.setValue(activity);
            // read activity::onRemoveDefaultRealmClicked

            if (removeDefaultRealmListener == null) {
                removeDefaultRealmListener = new RemoveDefaultRealmListener();
            }
            removeDefaultRealmListenerGetActivity = removeDefaultRealmListener.setValue(activity);
            // read activity::onClearImageCacheClicked

            if (clearImageCacheListener == null) {
                clearImageCacheListener = new ClearImageCacheListener();
            }
            clearImageCacheListenerGetActivity = clearImageCacheListener.setValue(activity);
        }
        if (((dirtyFlags & 0x4L) != 0)) {
            if (((dirtyFlags & 0x4L) != 0)) {
                dirtyFlags |= 0x8L;
            }
        }
        // Worked case: setUser(u) with u non-null gives bit 0x1, and the branch above adds 0x140.
        // Bit 0x40 is then set, so the uid is read, the account section becomes VISIBLE and
        // userIdText shows the uid. With setUser(null) the bits become 0xa1, no uid is read and
        // the section turns GONE.
        if (((dirtyFlags & 0x40L) != 0) && (user) != null) {
            userUserId = user.getUid();
        }
        // Makes sure the text passed to userIdText is null whenever there is no user.
        if (((dirtyFlags & 0x5L) == 0) || !userIsNotNull) {
            userUserId = null;
        }

        // All nine option buttons are rewired together, so one activity change replaces every
        // listener in a single pass.
        if ((dirtyFlags & 0x6L) != 0) {

            this.blacklistButton.setOnClickListener(blacklistListenerGetActivity);
            this.simErrorReportButton.setOnClickListener(simErrorReportListenerGetActivity);
            this.removeDefaultRealmButton.setOnClickListener(removeDefaultRealmListenerGetActivity);
            this.sendDebugInfoButton.setOnClickListener(sendDebugInfoListenerGetActivity);
            this.resetTutorialButton.setOnClickListener(resetTutorialListenerGetActivity);
            this.removeAppIdButton.setOnClickListener(removeAppIdListenerGetActivity);
            this.removeFcmIdButton.setOnClickListener(removeFcmIdListenerGetActivity);
            this.clearImageCacheButton.setOnClickListener(clearImageCacheListenerGetActivity);
            this.mediationTestButton.setOnClickListener(mediationTestListenerGetActivity);
        }
        // The user-driven views update together whenever the user changed or a full pass runs.
        if ((dirtyFlags & 0x5L) != 0) {

            this.accountSection.setVisibility(userIsNotNullAccountSectionAndroidViewGONEAccountSectionAndroidViewVISIBLE);
            TextViewBindingAdapter.setText(this.userIdText, userUserId);
        }
        // Only a full pass (0x4) reaches this block; it hides these seven views, and no method in
        // this class makes them visible again.
        if ((dirtyFlags & 0x4L) != 0) {

            this.simErrorReportButton.setVisibility(View.GONE);
            this.removeDefaultRealmButton.setVisibility(View.GONE);
            this.footerLayout.setVisibility(View.GONE);
            this.removeAppIdButton.setVisibility(View.GONE);
            this.removeFcmIdButton.setVisibility(View.GONE);
            this.clearImageCacheButton.setVisibility(View.GONE);
            this.mediationTestButton.setVisibility(View.GONE);

        }
    }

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
     * Sets only 0x4, yet masks 0x5 and 0x6 both include it, so a full pass also recomputes the
     * user views and every listener.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        super.requestRebind();
    }


    /**
     * Turns a click into a call to SettingsActivity.onResetTutorial with the clicked view; the
     * other nested listeners follow the same pattern for one activity method each.
     */
    public static class ResetTutorialListener implements View.OnClickListener {

        private SettingsActivity value;

        /**
         * Returns null instead of itself when given null, so the result can go straight to
         * setOnClickListener and clear the listener.
         */
        public ResetTutorialListener setValue(SettingsActivity value) {
            this.value = value;
            return (this.value) == null ? null : this;
        }

        /**
         * Within this binding, setValue only receives a non-null activity before the listener is
         * attached, so value is set whenever a click arrives.
         */
        @Override
        public void onClick(View arg0) {
            this.value.onResetTutorial(arg0);
        }
    }

    /**
     * Forwards a click to SettingsActivity.onMediationTestSuiteClicked, with the same setValue
     * contract as ResetTutorialListener.
     */
    public static class MediationTestListener implements View.OnClickListener {

        private SettingsActivity value;

        public MediationTestListener setValue(SettingsActivity value) {
            this.value = value;
            return (this.value) == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.onMediationTestSuiteClicked(arg0);
        }
    }

    /**
     * Forwards a click to SettingsActivity.onRemoveDefaultRealmClicked; setValue returns null for
     * a null activity.
     */
    public static class RemoveDefaultRealmListener implements View.OnClickListener {

        private SettingsActivity value;

        public RemoveDefaultRealmListener setValue(SettingsActivity value) {
            this.value = value;
            return (this.value) == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.onRemoveDefaultRealmClicked(arg0);
        }
    }

    /**
     * Forwards a click to SettingsActivity.onClearImageCacheClicked; setValue returns null for a
     * null activity.
     */
    public static class ClearImageCacheListener implements View.OnClickListener {

        private SettingsActivity value;

        public ClearImageCacheListener setValue(SettingsActivity value) {
            this.value = value;
            return (this.value) == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.onClearImageCacheClicked(arg0);
        }
    }

    /**
     * Forwards a click to SettingsActivity.onSimErrorReportClicked; setValue returns null for a
     * null activity.
     */
    public static class SimErrorReportListener implements View.OnClickListener {

        private SettingsActivity value;

        public SimErrorReportListener setValue(SettingsActivity value) {
            this.value = value;
            return (this.value) == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.onSimErrorReportClicked(arg0);
        }
    }

    /**
     * Forwards a click to SettingsActivity.onRemoveAppIdClicked; setValue returns null for a null
     * activity.
     */
    public static class RemoveAppIdListener implements View.OnClickListener {

        private SettingsActivity value;

        public RemoveAppIdListener setValue(SettingsActivity value) {
            this.value = value;
            return (this.value) == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.onRemoveAppIdClicked(arg0);
        }
    }

    /**
     * Forwards a click to SettingsActivity.onSendDebugInformationClicked; setValue returns null
     * for a null activity.
     */
    public static class SendDebugInfoListener implements View.OnClickListener {

        private SettingsActivity value;

        public SendDebugInfoListener setValue(SettingsActivity value) {
            this.value = value;
            return (this.value) == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.onSendDebugInformationClicked(arg0);
        }
    }

    /**
     * Forwards a click to SettingsActivity.OnBlacklistClicked; setValue returns null for a null
     * activity.
     */
    public static class BlacklistListener implements View.OnClickListener {

        private SettingsActivity value;

        public BlacklistListener setValue(SettingsActivity value) {
            this.value = value;
            return (this.value) == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.OnBlacklistClicked(arg0);
        }
    }

    /**
     * Forwards a click to SettingsActivity.onRemoveFcmIdClicked; setValue returns null for a null
     * activity.
     */
    public static class RemoveFcmIdListener implements View.OnClickListener {

        private SettingsActivity value;

        public RemoveFcmIdListener setValue(SettingsActivity value) {
            this.value = value;
            return (this.value) == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.onRemoveFcmIdClicked(arg0);
        }
    }

}
