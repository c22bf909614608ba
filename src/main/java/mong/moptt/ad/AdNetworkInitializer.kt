package mong.moptt.ad

import android.content.Context
import app.ansi.AppLog
import com.facebook.FacebookSdk
import com.facebook.ads.AudienceNetworkAds

class AdNetworkInitializer : AudienceNetworkAds.InitListener {

	override fun onInitialized(result: AudienceNetworkAds.InitResult) {
		AppLog.verbose("FBAudienceNetwork", result.message)
	}

	companion object {

		@JvmStatic
		fun initialize(context: Context) {
			// Once the SDK reports it is initialized, later calls skip both the listener setup and
			// FacebookSdk.setAdvertiserIDCollectionEnabled(true).
			if (AudienceNetworkAds.isInitialized(context))
				return

			AudienceNetworkAds
					.buildInitSettings(context)
					.withInitListener(AdNetworkInitializer())
					.initialize()

			FacebookSdk.setAdvertiserIDCollectionEnabled(true)
		}
	}
}
