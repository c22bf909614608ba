/*
 * Fetches one native ad for a unit and app from the ad API and delivers it to a TKAdListener.
 * get() stores the caller's listener in a shared static field under the class lock, and
 * requestAd() captures that listener before the asynchronous call starts. On success, the listener
 * is put back into the static field under the same lock before handleResponse() reads it, so
 * overlapping requests each answer their own caller. Every error, failure, parse problem or empty
 * result is reported as TKError.NO_FILL. A chosen ad also has its background placeholder
 * pre-cached and its POP URL sent.
 */
package com.dalvovel.net.trek.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvovel.net.gson.Gson;
import com.dalvovel.net.trek.ads.interfaces.TKAdListener;
import com.dalvovel.net.trek.api.MFTCApiClient;
import com.dalvovel.net.trek.common.util.Utils;
import com.dalvovel.net.trek.global.DalvovelTrekApplication;
import com.dalvovel.net.trek.model.TKAdNative;
import com.dalvovel.net.trek.network.ImageHelper;

import f.b.a.c_2;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TKAdRequest {

    /**
     * Overwritten by every get() call; each response restores its own request's listener first.
     */
    private static TKAdListener adListener;
    /**
     * This is assigned only in the private constructor, and getInstance() calls that constructor
     * once, so it keeps the first context given. requestAd() and the image pre-cache both read it.
     */
    private static Context appContext;
    private static TKAdRequest instance;

    private TKAdRequest(Context context) {
        appContext = context;
    }

    /**
     * This uses double-checked creation. Once the instance exists, the context passed to later
     * calls is ignored.
     */
    public static TKAdRequest getInstance(Context context) {
        if (instance == null) {
            synchronized (TKAdRequest.class) {
                if (instance == null) {
                    instance = new TKAdRequest(context);
                }
            }
        }
        return instance;
    }

    static void reset() {

    }

    private static void requestAd(String unitId, String appId, String adtype, boolean House) {

        // appId goes before unitId here, the reverse of this method's parameter order, and the
        // count argument is fixed at 1.
        String payloadString = Utils.RenderPayloadJson(appId, unitId, adtype, 1);
        // The listener is copied now, because a later get() call may overwrite the static field
        // before this response arrives.
        final TKAdListener listener = adListener;

        MFTCApiClient.APICallFinishedListener itemFinishedListener =
                new MFTCApiClient.APICallFinishedListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // Parse errors are printed and reported to the listener as NO_FILL.
                        synchronized (TKAdRequest.class) {
                            // The listener is restored first because handleResponse() reports
                            // through the static field, not through the captured copy.
                            adListener = listener;
                            try {
                                // A missing success key makes getJSONArray throw a JSONException,
                                // which lands in the catch below and becomes NO_FILL.
                                handleResponse(jsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.onAdError(TKError.NO_FILL);
                            }
                        }
                    }

                    @Override
                    public void onError(JSONObject jsonObject) {
                        // API errors and transport failures are not inspected; both go straight to
                        // NO_FILL on the captured listener.
                        listener.onAdError(TKError.NO_FILL);
                    }

                    @Override
                    public void onFail() {
                        listener.onAdError(TKError.NO_FILL);
                    }
                };
        MFTCApiClient apiClient = MFTCApiClient.getSharedInstance(appContext);
        // The boolean passed to get() as Test arrives here and picks the house-ad endpoint over
        // the regular one.
        if (House) {
            apiClient.getMFTCHouseAd(payloadString, itemFinishedListener);
        } else {
            apiClient.getMFTCAd(payloadString, itemFinishedListener);
        }
    }

    private static void handleResponse(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray(DalvovelTrekApplication.TAG_API_SUCCESS);
        TKAdNative[] currentEpisodes = new Gson().fromJson(jsonArray.toString(), TKAdNative[].class);
        // An empty array yields NO_FILL, and no selection is attempted.
        if (currentEpisodes.length == 0) {
            adListener.onAdError(TKError.NO_FILL);
            return;
        }
        // Pick the first ad that has an ad type
        TKAdNative tkn_random = c_2.h(currentEpisodes).b(ad_item -> !TextUtils.isEmpty(ad_item.getAdType())).c().b();
        // If the selection gives null, this method sends no callback at all, neither loaded nor
        // error.
        if (tkn_random != null) {
            // The pre-cache is started before onAdLoaded, so the image download is already under
            // way when the caller renders the ad.
            preCacheBackgroundImage(tkn_random);
            adListener.onAdLoaded(tkn_random);
            // This has its own catch, so a failure while sending the POP URL is only printed. It
            // never reaches the caller's catch, which would add a NO_FILL after onAdLoaded.
            try {
                String pop = tkn_random.getUrlPop();
                if (!TextUtils.isEmpty(pop)) {
                    MFTCApiClient apiClient = MFTCApiClient.getSharedInstance(appContext);
                    apiClient.sendPOPURL(pop);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void preCacheBackgroundImage(TKAdNative tkn_random) {
        // The cache runs only when a SuprAdSrc exists and has a non-empty placeholder, and its
        // completion result is ignored.
        if (tkn_random.getSuprAdSrc() != null && !TextUtils.isEmpty(tkn_random.getSuprAdSrc().getBgPlaceholder())) {
            ImageHelper.preCacheImages(appContext,
                    Collections.singletonList(tkn_random.getSuprAdSrc().getBgPlaceholder())
                    , result -> {
                    });
        }
    }

    public static synchronized void get(
            TKAdListener tkAdListener,
            String unitId,
            String appId,
            String adtype,
            boolean Test) {
        // A null listener is logged and no request is made.
        if (tkAdListener == null) {
            Log.e(TKAdN.class.getSimpleName(), "Need set setAdListener");
            return;
        }
        // This runs under the class lock, the same lock onSuccess holds while it restores and uses
        // the field.
        adListener = tkAdListener;
        requestAd(unitId, appId, adtype, Test);
    }
}
