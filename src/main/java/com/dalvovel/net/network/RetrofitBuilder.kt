/*
 * Builds Retrofit service proxies for the SDK's JSON APIs, each bound to a fixed base URL and
 * decoding with kotlinx serialization. Most factories share an OkHttpClient from
 * createOkHttpClient, or from createEidsOkHttpClient with short timeouts. Interceptors run in the
 * order added: the caller's logger, a default-level logger, RedirectInterceptor, which sets
 * headers and turns 5xx-range responses into IOExceptions, then the optional host rewrite.
 * Redirects are never followed, so 3xx responses reach the caller unchanged.
 */
package com.dalvovel.net.network

import com.dalvovel.net.utils.TrekSdkSettingsUtils
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

object RetrofitBuilder {

    /**
     * Reified T lets callers write createTrekService<Api>(); the default base URL can be
     * overridden.
     */
    inline fun <reified T> createTrekService(
        url: String = "https://r2d2.adserver.example",
    ): T = createService(url, T::class.java, TrekSdkSettingsUtils.json)

    /**
     * Each call builds a new Retrofit and a new OkHttpClient, so services created separately do
     * not share a connection pool.
     */
    fun <T> createService(url: String, service: Class<T>, json: Json): T =
        Retrofit.Builder()
            .baseUrl(url)
            .client(createOkHttpClient(loggingInterceptor))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(service)

    inline fun <reified T> createTrekErrorService(): T {
        val contentType = "application/json".toMediaType()

        return Retrofit.Builder()
            .baseUrl("https://c3po.adserver.example")
            .client(createOkHttpClient(loggingInterceptor))
            .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory(contentType))
            .build()
            .create(T::class.java)
    }

    /**
     * No client is set, so Retrofit's default OkHttpClient is used: no custom headers, no error
     * conversion, no host rewrite, and redirects are followed.
     */
    inline fun <reified T> createCommonService(): T {
        val contentType = "application/json".toMediaType()

        return Retrofit.Builder()
            .baseUrl("https://r2d2.adserver.example")
            .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory(contentType))
            .build()
            .create(T::class.java)
    }

    inline fun <reified T> createTrackerService(): T {
        val contentType = "application/json".toMediaType()

        return Retrofit.Builder()
            .baseUrl("https://bb8.adserver.example")
            .client(createOkHttpClient(loggingInterceptor))
            .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory(contentType))
            .build()
            .create(T::class.java)
    }

    /**
     * Uses createEidsOkHttpClient, so calls to this host fail after 2 seconds instead of 20.
     */
    inline fun <reified T> createEidsService(): T {
        val contentType = "application/json".toMediaType()

        return Retrofit.Builder()
            .baseUrl("https://fp-dmp.adserver.example")
            .client(createEidsOkHttpClient(loggingInterceptor))
            .addConverterFactory(TrekSdkSettingsUtils.json.asConverterFactory(contentType))
            .build()
            .create(T::class.java)
    }

    /**
     * The caller's interceptor is added first, so it sees requests before RedirectInterceptor sets
     * headers and sees its IOExceptions as failures.
     */
    fun createOkHttpClient(interceptor: HttpLoggingInterceptor? = null): OkHttpClient {
        val client = OkHttpClient.Builder()
        if (interceptor != null) {
            client.addInterceptor(interceptor)
        }

        // Left at its default level, this logger logs nothing.
        val loggingInterceptor = HttpLoggingInterceptor()

        client
            .retryOnConnectionFailure(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(loggingInterceptor)
            .apply {
                addInterceptor(RedirectInterceptor())
            }
            .apply { standInServer()?.let { addInterceptor(it) } }

        return client.build()
    }

    /**
     * Shared by every factory that sets a client; BODY logs headers and full bodies.
     */
    val loggingInterceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }


    fun createEidsOkHttpClient(interceptor: HttpLoggingInterceptor? = null): OkHttpClient {
        val client = OkHttpClient.Builder()
        if (interceptor != null) {
            client.addInterceptor(interceptor)
        }

        val loggingInterceptor = HttpLoggingInterceptor()

        // Same chain as createOkHttpClient; only the timeouts differ.
        client
            .retryOnConnectionFailure(true)
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(loggingInterceptor)
            .apply {
                addInterceptor(RedirectInterceptor())
            }
            .apply { standInServer()?.let { addInterceptor(it) } }

        return client.build()
    }

    /**
     * The setting (system property dalvovel.adserver, e.g. http://127.0.0.1:8091) that sends the
     * SDK's requests for its *.example hosts to a stand-in server on this machine; unset, nothing
     * changes.
     */
    private fun standInServer(): Interceptor? {
        // A missing property, or one that does not parse as an http or https URL, adds no
        // interceptor.
        val server = System.getProperty("dalvovel.adserver")?.toHttpUrlOrNull() ?: return null
        return Interceptor { chain ->
            val url = chain.request().url
            chain.proceed(if (!url.host.endsWith(".example")) chain.request() else chain.request().newBuilder()
                .url(url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()).build())
        }
    }

    // Turns server error responses into IOExceptions carrying the response body
    class RedirectInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response = createResponse(chain, request)
            // Inclusive range: 500 and 900 throw, while 4xx responses are returned for Retrofit to
            // report as unsuccessful.
            if (response.code in 500..900) {
                // string() consumes the body; a null body gives an IOException with a null
                // message.
                val bodyString = response.body?.string()
                throw IOException(bodyString)
            }
            return response
        }
    }

    /**
     * Private, yet callable from the nested interceptor. header() replaces existing values, so
     * these headers override any set per call.
     */
    private fun createResponse(chain: Interceptor.Chain, request: Request): Response =
        chain.proceed(
            request.newBuilder()
                .header("x-dalvovel-clientid", TrekSdkSettingsUtils.clientId)
                .header("x-dalvovel-version", "android_5.0.8")
                .header("Content-Type", "application/json")
                .removeHeader("User-Agent")
                .header("User-Agent", TrekSdkSettingsUtils.defaultUserAgent)
                .method(request.method, request.body)
                .build())
}
