/*
 * Gives subclasses a base mediation adapter that reports its SDK and adapter versions from the
 * same fixed string, and whose initialization does nothing. Subclasses share the companion's keys
 * and messages.
 */
package com.dalvovel.trek.admob.mediation.ads

import android.content.Context
import com.dalvovel.trek.admob.mediation.extension.getVersion
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.VersionInfo

abstract class TrekAdmobCustomEventBase : Adapter() {

    companion object {
        /**
         * Key names for the server parameter, client id and place id, plus messages for when a
         * value is missing or empty.
         */
        const val SERVER_PARAMETER = "parameter"
        const val CLIENT_ID = "clientId"
        const val PLACE_UID = "placeUid"
        const val NEED_CLIENT_ID_TAG = "Not found client id or empty string."
        const val NEED_PLACE_UUID_TAG = "Not found placeUid or empty string."
    }

    private var TAG: String = TrekAdmobCustomEventBase::class.java.simpleName

    /**
     * substringAfter keeps "5.0.8", the text after the first underscore, and passes it to
     * getVersion.
     */
    override fun getSDKVersionInfo(): VersionInfo = "AdMob_5.0.8".substringAfter("_").getVersion()

    /**
     * Reports the same version as getSDKVersionInfo.
     */
    override fun getVersionInfo(): VersionInfo = "AdMob_5.0.8".substringAfter("_").getVersion()

    // Nothing to initialize here.
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: MutableList<MediationConfiguration>,
    ) {
    }


}
