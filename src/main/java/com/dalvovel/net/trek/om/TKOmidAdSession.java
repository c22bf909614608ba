/*
 * Builds one ad session object from either a WebView or a native View, fires an impression on it,
 * and tears it down. One of the two init methods must run first, or fireImpression and
 * stopAdSession do nothing because the session field is still null. The native path reads the
 * partner and script text from the TKOmidViewabilty singleton and passes in the resources gathered
 * through addToVerificationScriptResources, so those must be added before initNativeAdSession.
 */
package com.dalvovel.net.trek.om;

import android.view.View;
import android.webkit.WebView;

import c.a.a.a.a.d.a;
import c.a.a.a.a.d.b;
import c.a.a.a.a.d.c_2;
import c.a.a.a.a.d.d_2;
import c.a.a.a.a.d.f_2;
import c.a.a.a.a.d.h_2;

import com.dalvovel.net.trek.util.TrekLog;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class TKOmidAdSession {

    /**
     * fireImpression and stopAdSession skip all work while this is null, which holds before any
     * init succeeds and after a stop.
     */
    private b adSession;
    List<h_2> verificationScriptResources;


    public TKOmidAdSession() {
        verificationScriptResources = new ArrayList();
    }

    public void addToVerificationScriptResources(h_2 resource) {
        verificationScriptResources.add(resource);
    }

    public void fireImpression() {
        if (adSession != null) {
            // Failures here are printed and dropped, so a lost impression never reaches the
            // caller.
            try {
                a adEvents = a.a(adSession);
                adEvents.b();
            } catch (IllegalArgumentException |
                     IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void initAdSession(WebView webView, boolean isNativeVideoAd) {
        try {
            d_2 context = d_2.a(TKOmidViewabilty.getInstance().getTrekPartner(), webView, "");
            // The flag decides both the impression owner and whether a second owner is passed
            f_2 creativeType = isNativeVideoAd ? f_2.JAVASCRIPT : f_2.NATIVE;
            // With isNativeVideoAd true, both owner arguments are JAVASCRIPT; with false they are
            // NATIVE and null.
            c_2 adSessionConfiguration = c_2.a(creativeType, isNativeVideoAd ? creativeType : null, false);
            // The field is set before c and d run, so if either of them throws, it still holds
            // this new session.
            adSession = b.a(adSessionConfiguration, context);
            adSession.c(webView);
            adSession.d();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            TrekLog.e("OMID Ad Session - Exception", e);
        }


    }

    public void initNativeAdSession(View view) {
        try {
            // Before activateOmidAndCreatePartner has run, the partner here is null and the script
            // text is the empty string.
            d_2 context = d_2.b(TKOmidViewabilty.getInstance().getTrekPartner(), TKOmidViewabilty.getInstance().getOmidJsServiceContent(), verificationScriptResources, null);
            c_2 adSessionConfiguration = c_2.a(f_2.NATIVE, null, false);
            adSession = b.a(adSessionConfiguration, context);
            adSession.c(view);
            adSession.d();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            TrekLog.e("OMID Ad Session - Exception", e);
        }
    }

    public boolean isVerificationResourcesPresent() {
        // With the list the constructor creates, this stays false until the first resource is
        // added.
        return verificationScriptResources != null && !verificationScriptResources.isEmpty();
    }

    public void stopAdSession() {
        if (adSession != null) {
            adSession.b();
            // Clearing the field makes a second stop a no-op and lets an init method build a fresh
            // session.
            adSession = null;
        }
    }

}
