/*
 * Builds the Retrofit client for the app's "/api/" endpoints, with or without a token
 * authenticator. Every public constructor, and the lazy anonymous instance, ends up in the private
 * constructor taking a TokenAuthenticator. That constructor puts the service's default headers on
 * an OkHttp client, adds the authenticator when one exists, and picks which access levels the call
 * adapter factory allows. Callers use apiInterface for requests; accessToken and credential read
 * through to the authenticator.
 */
package mong.moptt.service

import calladapter.RetrofitUtils
import com.google.gson.Gson
import retrofit2.converter.gson.GsonConverterFactory
import json.GsonConfigBuilder
import network.headers.HeaderInterceptor
import okhttp3.OkHttpClient
import org.parceler.Parcel
import retrofit2.Retrofit

@Parcel
class MoPttApi {

    /**
     * Null only on the anonymousInstance path, which makes accessToken and credential null as
     * well.
     */
    val authenticator: TokenAuthenticator?
    val accessToken get() = authenticator?.accessToken
    val credential get() = authenticator?.credential

    val apiInterface: MoPttApiInterface

    constructor(userSession: UserSession, tokenObserver: (token: String) -> Unit) :
            this(userSession.token, userSession.credentials, tokenObserver)
    constructor(accessToken: String?, credential: Credentials) : this(accessToken, credential, null)
    private constructor(token: String?, credentials: Credentials, observer: ((token: String) -> Unit)?) :
            this(TokenAuthenticator(token, credentials, observer))

    private constructor(authenticator: TokenAuthenticator?) {
        this.authenticator = authenticator
        val httpClient = OkHttpClient.Builder()
        val interceptor = HeaderInterceptor(MoPttService.getInstance().defaultHeaders)
        httpClient.addInterceptor(interceptor)
        // With an authenticator, Public and Private levels are allowed; without one, only Public.
        val factory = if(authenticator != null) {
            // The same object serves as OkHttp's authenticator, which is asked for credentials
            // after an authentication challenge, and as an interceptor on every request.
            httpClient.authenticator(authenticator)
            httpClient.addInterceptor(authenticator)
            val levels: Array<AccessLevel> = arrayOf(AccessLevel.Public, AccessLevel.Private)
            AccessControlAdapterFactory(levels)
        } else {
            val levels: Array<AccessLevel> = arrayOf(AccessLevel.Public)
            AccessControlAdapterFactory(levels)
        }

        // Retrofit tries factories in the order they are added, so DateConverterFactory gets the
        // first chance at each type before Gson, and the scalars adapter before the access-control
        // one.
        val retrofit = Retrofit.Builder()
            .baseUrl(MoPttService.getBaseUrl() + "/api/")
            .addConverterFactory(DateConverterFactory.getInstance())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RetrofitUtils.getScalarsFactory())
            .addCallAdapterFactory(factory)
            .client(httpClient.build())
            .build()
        apiInterface =  retrofit.create(MoPttApiInterface::class.java)
    }

    /**
     * Declared after the constructor, but still ready when the constructor uses it: with no
     * primary constructor, Kotlin runs property initializers before the body of a constructor that
     * delegates to the superclass.
     */
    val gson: Gson = GsonConfigBuilder().registerType(Bookmark::class.java).build()

    companion object {
        @JvmStatic
        val anonymousInstance: MoPttApi by lazy {
            MoPttApi()
        }
    }

    private constructor(): this(null as TokenAuthenticator?)
}
