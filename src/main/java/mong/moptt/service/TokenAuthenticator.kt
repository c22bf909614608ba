/*
 * Adds a bearer access token to outgoing requests and, when a 401 comes back, fetches a new token
 * through its own Retrofit client, which sends the credential's authorization header instead. The
 * class is both the OkHttp interceptor and the authenticator, and the two share one volatile
 * token. intercept fetches a token first if none is held, authenticate replaces the token after a
 * 401 and retries, and each token obtained goes to the optional callback.
 */
package mong.moptt.service

import retrofit2.converter.gson.GsonConverterFactory
import network.headers.HeaderInterceptor
import app.ansi.AppLog
import mong.moptt.extensions.tagFor
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit

class TokenAuthenticator(accessToken: String?,
                         val credential: Credentials,
                         private val onTokenRefreshed: ((String) -> Unit)?)
            : Authenticator, Interceptor {

    /**
     * Volatile so that reads outside the lock, in authenticate and after the check in intercept,
     * see the latest token.
     */
    @Volatile var accessToken: String? = accessToken
        private set
    private val api : LoginApi

    init {
        // This client does not include this class, so token requests carry the credential header
        // rather than a bearer token.
        val clientBuilder = OkHttpClient.Builder()
        // Add headers
        clientBuilder.addInterceptor(HeaderInterceptor(MoPttService.getInstance().defaultHeaders))
        // Add authorization header
        clientBuilder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val requestBuilder = chain.request().newBuilder()
                credential.authorizationHeader?.let {
                    requestBuilder.header("Authorization", it)
                }
                return chain.proceed(requestBuilder.build())
            }
        })

        // Init api
        val retrofit = Retrofit.Builder()
            .baseUrl(MoPttService.getBaseUrl() + "/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(clientBuilder.build())
            .build()
        api = retrofit.create(LoginApi::class.java)
    }

    private fun refreshToken(){
        AppLog.info(tagFor(this), "Refreshing access token...")

        val token = fetchNewToken()
        // Assigned even when null, so a failed fetch clears the old token and the next intercept
        // tries again.
        accessToken = token
        token?.let {
            onTokenRefreshed?.invoke(token)
        }
    }

    private fun fetchNewToken(): String? {
        AppLog.info(tagFor(this), "Requesting token for user ${credential.domainUsername}...")
        val token = credential.requestToken(api)
        if (token != null) {
            AppLog.info(tagFor(this), "Got a token")
        }
        return token
    }

    // Intercept for failed request (expired token)
    override fun authenticate(route: Route?, response: okhttp3.Response): Request? {
        AppLog.info(tagFor(this), "Got 401 error for request ${response.request}")
        refreshToken()
        accessToken?.let { token ->
            return response.request.newBuilder()
                    .header("Authorization", "Bearer " + token)
                    .build()
        }
        AppLog.debug(tagFor(this), "Failed to refresh access token")
        // Returning null makes OkHttp stop retrying and deliver the 401 response to the caller.
        return null
    }

    // Add access token to each request
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        // refresh if there is no token yet
        synchronized(this) { accessToken ?: refreshToken() }

        // Because the check above runs under the lock, concurrent first requests cause one fetch
        // and the others reuse its result.
        val requestBuilder = chain.request().newBuilder()
        // If no token could be fetched, the request is sent without Authorization and any 401 then
        // reaches authenticate.
        accessToken?.also {
            requestBuilder.header("Authorization", "Bearer $it")
        }

        return chain.proceed(requestBuilder.build())
    }
}
