/*
 * Records at most one impression per unit instance id, checking and filling the shared impression
 * cache from AdCache before anything else. Both entry points send the ad's impression URL and
 * notify the listener when that URL is non-empty; the plain path then records a third-party
 * impression, while the interactive path asks a TrekInteractiveView to record its own.
 */
package com.dalvovel.net.trek.ads.impression;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.dalvovel.net.trek.ads.AdCache;
import com.dalvovel.net.trek.ads.interfaces.TKAdListener;
import com.dalvovel.net.trek.ads.util.ThirdPartyUtil;
import com.dalvovel.net.trek.ads.view.TrekInteractiveView;
import com.dalvovel.net.trek.api.MFTCApiClient;
import com.dalvovel.net.trek.model.TKAdNative;

public class ImpRecordHelper {

    private static void recordImpression(Context context, TKAdListener listener, TKAdNative tkAdNative) {

        if (AdCache.getImpCache().get(tkAdNative.getUnitInstanceId()) != null) return;
        // The id is cached before the URL check, so an ad with no impression URL is still marked
        // as done and is never retried.
        AdCache.getImpCache().put(tkAdNative.getUnitInstanceId(), tkAdNative);

        if (!TextUtils.isEmpty(tkAdNative.getAdurl_imp())) {
            MFTCApiClient apiClient = MFTCApiClient.getSharedInstance(context);
            apiClient.sendImp(tkAdNative.getAdurl_imp());
            if (listener != null) listener.onAdImpression(tkAdNative);
        }

        ThirdPartyUtil.recordImp(context, tkAdNative);
    }

    private static void recordInteractiveImpression(Context context, TKAdListener listener, TKAdNative tkAdNative, View view) {

        if (AdCache.getImpCache().get(tkAdNative.getUnitInstanceId()) != null) return;
        AdCache.getImpCache().put(tkAdNative.getUnitInstanceId(), tkAdNative);

        if (!TextUtils.isEmpty(tkAdNative.getAdurl_imp())) {
            MFTCApiClient apiClient = MFTCApiClient.getSharedInstance(context);
            apiClient.sendImp(tkAdNative.getAdurl_imp());
            if (listener != null) listener.onAdImpression(tkAdNative);
        }

        // Any exception thrown by the view is swallowed, so the impression already sent still
        // stands.
        try {
            if (view instanceof TrekInteractiveView) {
                TrekInteractiveView trekInteractiveView = ((TrekInteractiveView) view);
                trekInteractiveView.recordImpression();
            }
        } catch (Exception e) {
        }

    }

    public static void sendImp(Context context, TKAdListener listener, TKAdNative tkAdNative) {
        recordImpression(context, listener, tkAdNative);
    }

    public static void sendImpWithInterActiveAd(Context context, TKAdListener listener, TKAdNative tkAdNative, View view) {
        recordInteractiveImpression(context, listener, tkAdNative, view);
    }
}
