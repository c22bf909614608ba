/*
 * Wraps one OM SDK ad session and its AdEvents for either a WebView (HTML) creative or a native
 * creative. Callers set contentUrl and customReferenceData first, then call an init method. The
 * HTML init registers the WebView, starts the session and signals loaded itself. The native init
 * only creates the session, leaving registerAdViewAndStart to attach the view, start it and signal
 * loaded. fireImpression reports through the stored AdEvents, and stopAdSession finishes and
 * clears the session; every other SDK call logs exceptions instead of throwing.
 */
package com.dalvovel.net.trek.om

import android.util.Log
import android.view.View
import android.webkit.WebView
import com.dalvovel.net.dto.OmVerificationScriptResource
import com.iab.omid.library.aotternet.adsession.AdEvents
import com.iab.omid.library.aotternet.adsession.AdSession
import com.iab.omid.library.aotternet.adsession.AdSessionConfiguration as AdSessionConfig
import com.iab.omid.library.aotternet.adsession.AdSessionContext
import com.iab.omid.library.aotternet.adsession.CreativeType
import com.iab.omid.library.aotternet.adsession.ImpressionType
import com.iab.omid.library.aotternet.adsession.Owner
import com.iab.omid.library.aotternet.adsession.VerificationScriptResource as VerificationScript
import java.net.URL

class OmAdSession {
    private var TAG = OmAdSession::class.java.simpleName

    /**
     * Read only when an init method builds the context, so setting it afterwards does not change
     * an existing session.
     */
    private var contentUrl = ""
    private var customReferenceData = ""
    private var adSession: AdSession? = null
    private var adEvents: AdEvents? = null

    fun setContentUrl(contentUrl: String) {
        this.contentUrl = contentUrl
    }

    fun setCustomReferenceData(customReferenceData: String) {
        this.customReferenceData = customReferenceData
    }

    fun initHtmlAdSession(webView: WebView, omVerificationScriptResources: List<OmVerificationScriptResource>?) {
        try {
            // Runs before the empty check, so a null or empty list still ends the previous session
            // and leaves none.
            if (adSession != null) {
                stopAdSession()
            }
            if (omVerificationScriptResources == null || omVerificationScriptResources.isEmpty()){
                return
            }
            val verificationScripts = arrayListOf<VerificationScript>()
            omVerificationScriptResources.forEach {
                // A malformed javascriptResourceUrl makes URL throw; the catch below then leaves
                // adSession null.
                verificationScripts.add(
                    VerificationScript.createVerificationScriptResourceWithParameters(
                        it.vendorKey,
                        URL(it.javascriptResourceUrl),
                        it.verificationParameters
                    )
                )
            }
            val context = AdSessionContext.createHtmlAdSessionContext(
                OmViewability.trekPartner, webView, contentUrl, customReferenceData
            )
            // HTML display creative with viewable impressions owned by the native side, no
            // media-events owner, and script isolation off.
            val config = AdSessionConfig.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY, ImpressionType.VIEWABLE, Owner.NATIVE, Owner.NONE, false
            )
            // The view is registered and the session started before AdEvents is created and loaded
            // is signalled.
            adSession = AdSession.createAdSession(config, context).apply {
                registerAdView(webView)
                start()
                adEvents = AdEvents.createAdEvents(this).apply { loaded() }
            }
        } catch (exception: Exception) {
            Log.e(TAG, exception.toString())
        }
    }

    fun initNativeAdSession(omVerificationScriptResources: List<OmVerificationScriptResource>?) {
        try {
            if (adSession != null) {
                stopAdSession()
            }
            // isNullOrEmpty smart-casts the list to non-null for the forEach below.
            if (omVerificationScriptResources.isNullOrEmpty()) return
            val verificationScripts = arrayListOf<VerificationScript>()
            omVerificationScriptResources.forEach {
                verificationScripts.add(
                    VerificationScript.createVerificationScriptResourceWithParameters(
                        it.vendorKey,
                        URL(it.javascriptResourceUrl),
                        it.verificationParameters
                    )
                )
            }
            // The native context carries the partner, the OM service script, the verification
            // scripts, and the content URL and reference data set earlier.
            val context = AdSessionContext.createNativeAdSessionContext(
                OmViewability.trekPartner,
                OmViewability.omServiceContent,
                verificationScripts, contentUrl, customReferenceData
            )
            val config = AdSessionConfig.createAdSessionConfiguration(
                CreativeType.NATIVE_DISPLAY, ImpressionType.VIEWABLE, Owner.NATIVE, Owner.NONE, false
            )
            // Created but not started; registerAdViewAndStart must follow before impressions can
            // be reported.
            adSession = AdSession.createAdSession(config, context)
        } catch (exception: Exception) {
            Log.e(TAG, exception.toString())
        }
    }

    /**
     * Does nothing when no session exists (init failed, there were no scripts, or the session was
     * stopped).
     */
    fun registerAdViewAndStart(adView: View) {
        try {
            adSession?.apply {
                this.registerAdView(adView)
                this.start()
                adEvents = AdEvents.createAdEvents(this).apply { loaded() }
            }
        } catch (exception: Exception) {
            Log.e(TAG, exception.toString())
        }
    }

    fun fireImpression() {
        // stopAdSession clears only adSession, so this check is what blocks reports after the
        // session ends.
        if (adSession != null) {
            try {
                adEvents?.impressionOccurred()
            } catch (exception: Exception) {
                Log.e(TAG, exception.toString())
            }
        }
    }

    /**
     * Not wrapped in try, so an exception from finish reaches the caller.
     */
    fun stopAdSession() {
        adSession?.finish()
        adSession = null
    }

    companion object {
        private const val IAB_TECH_LAB_COM_OMID = "iabtechlab.com-omid"
        private const val IAB_TECH_LAB_DALVOVEL_NET = "iabtechlab-Aotternet"
    }
}
