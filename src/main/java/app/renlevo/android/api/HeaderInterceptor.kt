/*
 * Adds configured custom headers to outgoing OkHttp requests, using whatever
 * HostAddressParser.sanitizeHeaders returns for the request URL and base URL; with no config or a
 * null result, the request passes through unchanged.
 */
package app.renlevo.android.api

import app.renlevo.android.model.HostAddressParser
import app.renlevo.android.model.ServerConfig
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val configProvider: () -> ServerConfig?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val config = configProvider() ?: return chain.proceed(original)
        val headers = HostAddressParser.sanitizeHeaders(original.url.toString(), config.baseUrl, config.customHeaders) ?: return chain.proceed(original)
        val builder = original.newBuilder()
        for ((name, value) in headers) {
            // A header already set on the request is kept and never overwritten.
            if (original.header(name) == null) builder.header(name, value)
        }
        return chain.proceed(builder.build())
    }
}
