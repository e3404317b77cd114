/*
 * Moves credentials embedded in a request URL into a Basic Authorization header and strips them
 * from the URL before the request proceeds; requests with neither a username nor a password pass
 * through unchanged.
 */
package app.renlevo.android.api

import java.util.Base64
import okhttp3.Interceptor
import okhttp3.Response

class BasicAuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val username = url.username
        val password = url.password
        if (username.isEmpty() && password.isEmpty()) {
            return chain.proceed(request)
        }

        val strippedUrl = url.newBuilder()
            .username("")
            .password("")
            .build()
        val builder = request.newBuilder().url(strippedUrl)
        // An Authorization header already on the request is kept, and only the URL credentials are
        // removed.
        if (request.header("Authorization") == null) {
            val credential = Base64.getEncoder()
                .encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
            builder.header("Authorization", "Basic $credential")
        }
        return chain.proceed(builder.build())
    }
}
