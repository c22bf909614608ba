/*
 * Holds a Facebook user id and token and exchanges them for an API token through LoginApi.fbLogin.
 * It supplies no Authorization header.
 */
package mong.moptt.service

import app.ansi.AppLog
import mong.moptt.extensions.tagFor
import org.parceler.Parcel

@Parcel
class FacebookUserCredential(val fbUserId: String, val fbToken: String): Credentials() {

    override val authorizationHeader: String? get() = null

    override val domainUsername: String get() = SessionManager.formatValue(10, fbUserId)

    /**
     * Runs the call synchronously on the calling thread. A missing response body gives null, and
     * any exception is logged and also gives null.
     */
    override fun requestToken(api: LoginApi): String? {
        val data = hashMapOf("id" to fbUserId, "token" to fbToken, "apiVersion" to "1")
        try {
            val call = api.fbLogin(data)
            val resp = call.execute()
            return resp.body()?.token

        } catch (e: Exception) {
            AppLog.debug(tagFor(this), "Failed to get a token")
            AppLog.debug(tagFor(this), e.toString())
        }

        return null
    }
}
