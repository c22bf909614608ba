/*
 * Records an ad click: a GET to the ad's URL and a click callback when that URL is non-empty, then
 * a third-party click record in every case.
 */
package com.dalvovel.net.trek.ads.click;

import android.content.Context;
import android.text.TextUtils;

import com.dalvovel.net.trek.ads.interfaces.TKAdListener;
import com.dalvovel.net.trek.ads.util.ThirdPartyUtil;
import com.dalvovel.net.trek.api.MFTCApiClient;
import com.dalvovel.net.trek.model.TKAdNative;

public class ClcRecordHelper {
    private static void recordClick(Context context, TKAdListener listener, TKAdNative tkAdNative) {

        if (!TextUtils.isEmpty(tkAdNative.getAdUrl())) {
            MFTCApiClient apiClient = MFTCApiClient.getSharedInstance(context);
            apiClient.sendGetUrl(tkAdNative.getAdUrl());
            if (listener != null) listener.onAdClicked(tkAdNative);
        }

        // Runs even when the ad URL is empty, so third-party tracking still sees the click.
        ThirdPartyUtil.recordClc(context, tkAdNative);

    }

    public static void sendClc(Context context, TKAdListener listener, TKAdNative tkAdNative) {
        recordClick(context, listener, tkAdNative);
    }
}
