/*
 * Sets a missing User-Agent header from a provider, by default UserAgentBuilder's cached value,
 * before passing the request on.
 */
package app.renlevo.android.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the User-Agent header to requests that don't set one.
 */
class UserAgentInterceptor(
    private val userAgentProvider: () -> String? = { UserAgentBuilder.getCachedUserAgent() },
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val userAgent = userAgentProvider()
        // An existing header wins; a null or blank provider value sends the request unchanged.
        if (userAgent.isNullOrBlank() || original.header("User-Agent") != null) {
            return chain.proceed(original)
        }

        val request = original.newBuilder()
            .header("User-Agent", userAgent)
            .build()

        return chain.proceed(request)
    }

    companion object
}
