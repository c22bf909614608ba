/*
 * Process-wide holder that activates the OM SDK once and keeps the partner and OM service script
 * read by every OmAdSession. activateOm always creates a new API model. Only when the SDK is not
 * yet active does it activate the SDK, create the partner and request the script. The script text
 * reaches omServiceContent through a listener callback.
 */
package com.dalvovel.net.trek.om

import android.content.Context
import android.util.Log
import ca.OmSdk
import com.dalvovel.net.api_model.trek.TrekAdApiModel
import da.Partner
import java.io.IOException

object OmViewability {
    var trekPartner: Partner? = null
        private set
    var omServiceContent = ""
        private set
    private var trekAdApiModel: TrekAdApiModel? = null
    private const val OMID_PARTNER_NAME = "Aotternet"
    private val TAG: String = OmViewability::class.java.simpleName

    private fun createPartner(){
        trekPartner = Partner.create(OMID_PARTNER_NAME, "4.8.1")
        Log.i(TAG, "OM partner created.")
    }

    private fun loadOmJS() {
        try {
            trekAdApiModel?.apply {
                this.setOnOmJsListener(object: TrekAdApiModel.OnOmJsListener {
                    // Sessions created before this callback runs read the earlier value of
                    // omServiceContent.
                    override fun onOmJs(OmJsString: String) {
                        omServiceContent = OmJsString
                        Log.i(TAG, "OM service content loaded.")
                    }
                })
                this.getOmJS()
            }
        }catch (e: IOException){
            Log.e(TAG, e.toString())
        }
    }

    fun activateOm(context: Context) {
        try{
            // Replaced on every call, even when the SDK is already active.
            trekAdApiModel = TrekAdApiModel(context)
            if(!OmSdk.isActive()) {
                OmSdk.activate(context)
                createPartner()
                loadOmJS()
                Log.i(TAG, "Activate OM finished.")
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.toString())
        }
    }
}
