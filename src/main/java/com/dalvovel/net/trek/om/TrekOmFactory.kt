/*
 * Manages one Open Measurement ad session at a time, either for an HTML web view or for a native
 * ad view, through the OMID library. Both init methods first finish any current session, then
 * build a context and configuration and create a new session. The HTML path registers the web
 * view, starts the session and signals loaded in one call. The native path only creates the
 * session, so the caller must then call registerAdView, startAdSession and loadedAdEvents before
 * fireImpression. contentUrl and customReferenceData are read when a session is created, and the
 * partner and service script come from TrekOmLauncher, so activateOm and the setters should run
 * first.
 */
package com.dalvovel.net.trek.om

import com.iab.omid.library.aotternet.adsession.AdEvents
import com.iab.omid.library.aotternet.adsession.AdSession
import com.iab.omid.library.aotternet.adsession.AdSessionConfiguration
import com.iab.omid.library.aotternet.adsession.AdSessionContext
import com.iab.omid.library.aotternet.adsession.CreativeType
import com.iab.omid.library.aotternet.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.aotternet.adsession.ImpressionType
import com.iab.omid.library.aotternet.adsession.Owner
import com.iab.omid.library.aotternet.adsession.VerificationScriptResource

import android.util.Log
import android.view.View
import android.webkit.WebView

import com.dalvovel.net.dto.OmVerificationScriptResource

import java.net.URL

class TrekOmFactory {

    companion object {
        private const val IAB_TECH_LAB_COM_OMID = "iabtechlab.com-omid"
        private const val IAB_TECH_LAB_DALVOVEL_NET = "iabtechlab-Examplenet"
    }

    private var TAG: String = javaClass.simpleName

    /**
     * The current session, or null when none exists; stopAdSession clears it and each init
     * replaces it.
     */
    private var adSession: AdSession? = null
    /**
     * Event emitter bound to the session; it is set by the HTML init or by loadedAdEvents and is
     * needed by fireImpression.
     */
    private var adEvents: AdEvents? = null
    /**
     * Copied into the session context only at creation, so changing it later does not affect a
     * running session.
     */
    internal var contentUrl: String = ""
    internal var customReferenceData: String = ""

    fun initHtmlAdSession(webView: WebView, omRes: List<OmVerificationScriptResource>?) {
        try {
            // Finishing the previous session first keeps at most one session per factory, and this
            // also happens when omRes is null or empty, so empty input ends tracking.
            if (adSession != null) {
                stopAdSession()
            }
            if (omRes.isNullOrEmpty()) {
                return
            }
            val vendorList = arrayListOf<VerificationScriptResource>()
            omRes.forEach {
                // The URL constructor throws MalformedURLException on a bad address; the catch
                // below then aborts the whole init, and adSession stays null because the old
                // session was already stopped.
                val verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(
                    it.vendorKey,
                    URL(it.javascriptResourceUrl),
                    it.verificationParameters
                )
                vendorList.add(verificationScriptResource)
            }
            val context = AdSessionContext.createHtmlAdSessionContext(
                TrekOmLauncher.getTrekPartner(), webView, contentUrl, customReferenceData
            )
            // HTML display creative, impression counted when viewable, impressions owned by the
            // native side, no media-event owner, and verification scripts not isolated.
            val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY, ImpressionType.VIEWABLE,
                Owner.NATIVE, Owner.NONE, false
            )
            // adSession is assigned only after registering, starting and loaded all succeed, so a
            // failure partway leaves no session stored.
            val session =
                AdSession.createAdSession(adSessionConfiguration, context).apply {
                    registerAdView(webView)
                    start()
                }
            adEvents = AdEvents.createAdEvents(session).apply { loaded() }
            adSession = session
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    fun initNativeAdSession(omRes: List<OmVerificationScriptResource>?) {
        try {
            if (adSession != null) {
                stopAdSession()
            }

            if (omRes.isNullOrEmpty()) {
                return
            }
            val vendorList = arrayListOf<VerificationScriptResource>()
            omRes.forEach {
                val verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(
                    it.vendorKey,
                    URL(it.javascriptResourceUrl),
                    it.verificationParameters
                )
                vendorList.add(verificationScriptResource)
            }
            // The service script text is fetched in the background by TrekOmLauncher, so this
            // should run only after that fetch has finished.
            val context = AdSessionContext.createNativeAdSessionContext(
                TrekOmLauncher.getTrekPartner(), TrekOmLauncher.getOmServiceContent(), vendorList,
                contentUrl, customReferenceData
            )
            val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.NATIVE_DISPLAY, ImpressionType.VIEWABLE,
                Owner.NATIVE, Owner.NONE, false
            )
            // start ad session later
            adSession = AdSession.createAdSession(adSessionConfiguration, context)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Starts the session created by initNativeAdSession; it does nothing when no session exists.
     */
    fun startAdSession() {
        try {
            adSession?.start()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Creates a fresh emitter for the current session and signals loaded; calling it again
     * replaces the previous emitter.
     */
    fun loadedAdEvents() {
        try {
            adSession?.let {
                adEvents = AdEvents.createAdEvents(adSession!!).apply {
                    loaded()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * For native ads this registers the view the session measures, and it should happen before
     * startAdSession, as in the HTML path.
     */
    fun registerAdView(adView: View) {
        try {
            adSession?.registerAdView(adView)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Marks the view as a not-visible obstruction, so it is not treated as covering the ad;
     * exceptions from the library are not caught here.
     */
    fun addFriendlyObstruction(view: View) {
        adSession?.let {
            adSession!!.addFriendlyObstruction(
                view,
                FriendlyObstructionPurpose.NOT_VISIBLE,
                null
            )
            Log.i(TAG, "add view id: ${view.id} as friendly obstruction.")
        }
    }

    fun removeAllFriendlyObstructions() {
        adSession?.let {
            adSession!!.removeAllFriendlyObstructions()
            Log.i(TAG, "remove all friendly obstructions.")
        }
    }

    /**
     * The impression is sent only when both a session and an emitter exist, so a native session
     * needs loadedAdEvents first.
     */
    fun fireImpression() {
        adSession?.let {
            try {
                adEvents?.let { adEvents->
                    adEvents.impressionOccurred()
                    Log.i(TAG, "OM impression Occurred.")
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * finish ends measurement for the session; afterwards, registration and obstruction calls do
     * nothing until a new init.
     */
    fun stopAdSession() {
        adSession?.let {
            adSession!!.finish()
        }
        adSession = null
    }

    /**
     * Takes effect only for sessions created after this call.
     */
    fun setContentUrl(contentUrl: String) {
        this.contentUrl = contentUrl
    }

    fun setCustomReferenceData(customReferenceData: String) {
        this.customReferenceData = customReferenceData
    }

}
