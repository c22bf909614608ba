/*
 * Adds a fixed set of headers to every outgoing OkHttp request before passing it down the chain.
 */
package network.headers

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val headers: Map<String, String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value already present under the same name.
        return chain.proceed(with(chain.request().newBuilder()) { headers.forEach { header(it.key, it.value) }; build() })
    }
}
