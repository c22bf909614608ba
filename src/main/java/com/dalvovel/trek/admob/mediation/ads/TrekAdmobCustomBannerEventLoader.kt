/*
 * Adapts a banner view to AdMob mediation. Load results go to the mediation load callback, and
 * clicks and impressions go to the banner callback that the load callback returns. That banner
 * callback exists only after onAdLoaded runs, so clicks or impressions reported earlier are
 * dropped. Load failures become an AdError with code 0 under this adapter's domain string.
 */
package com.dalvovel.trek.admob.mediation.ads

import android.util.Log
import android.view.View
import com.dalvovel.net.dto.trek.response.TrekNativeAd
import com.dalvovel.net.trek.ads.TrekAdListener
import com.dalvovel.net.trek.ads.TrekBannerAdView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback

class TrekAdmobCustomBannerEventLoader(
    private val trekBannerAdView: TrekBannerAdView,
    private val mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>?,
) : TrekAdListener, MediationBannerAd {
    private val TAG = TrekAdmobCustomBannerEventLoader::class.java.simpleName
    private val SDK_DOMAIN = "com.dalvovel.trek.admob.mediation"
    private var mediationBannerAdCallback: MediationBannerAdCallback? = null

    override fun getView(): View = trekBannerAdView

    override fun onAdClicked() {
        Log.i(TAG, "AdClicked success.")
        mediationBannerAdCallback?.reportAdClicked()
    }

    override fun onAdFailedToLoad(message: String) {
        mediationAdLoadCallback?.onFailure(AdError(0, message, SDK_DOMAIN))
        Log.e(TAG, "AdError: $message")
    }

    override fun onAdImpression() {
        Log.i(TAG, "Banner Ad  impression success.")
        mediationBannerAdCallback?.reportAdImpression()
    }

    override fun onAdLoaded(trekNativeAd: TrekNativeAd) {
        // onSuccess returns the callback used for later reports; it stays null when no load
        // callback was supplied.
        mediationBannerAdCallback = mediationAdLoadCallback?.onSuccess(this)
        Log.i(TAG, "AdLoaded success.")

    }
}
