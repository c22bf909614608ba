/*
 * Ad result and event callbacks, all no-op by default. The single-ad methods and the list methods
 * are separate, so batch loads arrive through the list methods.
 */
package com.dalvovel.net.trek.ads

import com.dalvovel.net.dto.trek.response.TrekNativeAd

interface TrekAdListener {

    fun onAdImpression() {}

    fun onAdClicked() {}

    fun onAdFailedToLoad(message: String) {}

    fun onAdLoaded(trekNativeAd: TrekNativeAd) {}

    fun onAdsFailedToLoad(messages: List<String>) {}

    fun onAdsLoaded(trekNativeAds: List<TrekNativeAd>) {}

}
