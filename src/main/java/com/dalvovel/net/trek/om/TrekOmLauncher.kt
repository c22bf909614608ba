/*
 * Activates the Open Measurement SDK, creates its partner record and downloads the OM service
 * script in the background so that callers can fetch both later. activateOm drives every step, and
 * the getters return whatever state exists at call time, which may be empty or null until
 * activation and the download complete.
 */
package com.dalvovel.net.trek.om

import com.iab.omid.library.aotternet.Omid
import com.iab.omid.library.aotternet.adsession.Partner

import android.content.Context
import android.util.Log

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TrekOmLauncher {
    private val TAG: String = javaClass.simpleName
    private const val OMID_PARTNER_NAME = "Examplenet"
    private const val OMID_JS =
        "https://static.cdn.example/trek/om/omsdk-v1.js"
    /**
     * Volatile so that the write from the IO thread is visible to readers on other threads; it
     * stays empty until a download succeeds.
     */
    @Volatile
    private var omServiceContent : String = ""

    /**
     * Stays null until activateOm has run createPartner.
     */
    private var trekPartner: Partner? = null


    /**
     * An IllegalArgumentException from activation or partner creation is logged, not rethrown.
     */
    @Throws(MalformedURLException::class)
    fun activateOm(context: Context) {
        try {
            // Activation and partner creation happen only while OM is inactive. The script
            // download also runs again while the service content is still empty.
            if (!Omid.isActive()) {
                Omid.activate(context)
                createPartner()
                loadOmJS(URL(OMID_JS))
                Log.i(TAG, "Activate OM finished.")
            } else if (omServiceContent.isEmpty()) {
                loadOmJS(URL(OMID_JS))
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.toString())
        }
    }

    private fun createPartner() {
        trekPartner = Partner.createPartner(OMID_PARTNER_NAME, "5.0.8")
        Log.i(TAG, "OM partner created.")
    }

    private fun loadOmJS(url: URL) {
        // Returns at once, and each call launches its own download.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.IO) {
                    url.openStream()
                }.use { input ->
                    omServiceContent = input.bufferedReader().use {
                        it.readText()
                    }
                    Log.i(TAG,"OM service content loaded : \n $omServiceContent")
                }
            } catch (e: IOException) {
                // On failure the content keeps its old value, so a later activateOm retries while
                // it is empty.
                Log.e(TAG, e.toString())
            }
        }
    }

    fun getOmServiceContent(): String {
        return this.omServiceContent
    }

    fun getTrekPartner(): Partner? {
        return this.trekPartner
    }

}
