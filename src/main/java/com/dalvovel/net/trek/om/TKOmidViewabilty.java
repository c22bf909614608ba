/*
 * Keeps process-wide setup for ad sessions in static fields: the a.b call, a partner object with a
 * fixed name and version, and the text of the trek_omsdk.js asset. activateOmidAndCreatePartner
 * must be given a Context before the getters return usable values. Each TKOmidAdSession reads
 * these same shared values.
 */
package com.dalvovel.net.trek.om;

import android.content.Context;
import android.text.TextUtils;

import c.a.a.a.a.a;
import c.a.a.a.a.d.g_2;

import com.dalvovel.net.trek.R;
import com.dalvovel.net.trek.util.StringUtil;
import com.dalvovel.net.trek.util.TrekLog;

import java.io.IOException;

public class TKOmidViewabilty {
    private static String omidJsContent = "";
    private static TKOmidViewabilty sharedInstance = null;
    private static g_2 trekPartner;
    public static final String OMID_PARTNER_NAME = "SamplePartner";

    private TKOmidViewabilty() {
    }

    /**
     * The first call creates the instance and logs once; later calls return that same object.
     */
    public static TKOmidViewabilty getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TKOmidViewabilty();
            TrekLog.v(TrekLog.getString(R.string.init));
        }
        return sharedInstance;
    }

    public void activateOmidAndCreatePartner(Context context) {

        try {
            if (!a.c())
                a.b(a.a(), context);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // A partner is made only when a.c() is true after the setup attempt, so if setup fails,
        // getTrekPartner keeps returning null.
        if (a.c() && trekPartner == null) {
            try {
                trekPartner = g_2.a(OMID_PARTNER_NAME, "1.0");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // If reading the asset throws, the field stays empty, so the next call tries again.
        if (TextUtils.isEmpty(omidJsContent)) {
            try {
                omidJsContent = StringUtil.getStringFromAsset("trek_omsdk.js", context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    public String getOmidJsServiceContent() {
        return omidJsContent;
    }


    public g_2 getTrekPartner() {
        return trekPartner;
    }
}
