/*
 * Maps each constant to a string key; getValue, getKey and toString all return that same key, so
 * any of the three can be passed where a key is read.
 */
package mong.moptt;

/**
 * Keys of the Firebase Remote Config values the app reads; their defaults are in
 * res/xml/remote_config_defaults.xml.
 */
public enum FeatureFlag {
    MoChatEnabled("mochat_enabled"),
    KnockTalkEnabled("knocktalk_enabled"),
    SignupPtt1Disable("signup_ptt1_disable"),
    EnableFbLogin("enable_fb_login"),
    CheckUserEmail("check_user_email"),
    AskForAppRating("ask_for_app_rating"),
    AskForAppRatingMinAppLaunch("ask_for_app_rating_min_app_launch"),
    AllowedAppRatingTriggers("allowed_app_rating_triggers"),
    ListNativeAdNum("list_native_ad_num"),
    ListNativeAdEvery("list_native_ad_every"),
    UseMopix("use_mopix"),
    UseNativeAdMediation("use_native_ad_mediation");

    private final String value;

    FeatureFlag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
