/*
 * Rewrites the outcome of Subsonic streaming and cover-art calls made through OkHttp, and lets
 * every other request pass through untouched. For streaming calls, fetchWithCoverFallback fetches
 * the response and gives cover and avatar calls one extra attempt. The body is then peeked for a
 * Subsonic failure status. Error 41 on a token URL makes SubsonicResponseParser record password
 * auth in serverStore. The URL rebuilt from configProvider is then tried once more if it no longer
 * carries token auth. Any failure that remains becomes a 401 that keeps the server's body bytes.
 */
package app.renlevo.android.api

import app.renlevo.android.model.RetryPolicy
import app.renlevo.android.model.ServerConfig
import java.net.HttpURLConnection
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class ServerFallbackInterceptor(
    private val configProvider: () -> ServerConfig?,
    private val serverStore: ServerSettings = ServerSettings.default,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Only method names in the parser's streaming set, such as rest/stream.view, are
        // inspected; JSON API calls proceed directly.
        if (!SubsonicResponseParser.isStreamRequest(request.url)) {
            return chain.proceed(request)
        }

        val response = fetchWithCoverFallback(chain, request)
        val subsonicError = SubsonicResponseParser.extractSubsonicError(response) ?: return response

        // True only for error 41 on a token URL with a u parameter, and serverStore has already
        // been updated when it returns.
        if (SubsonicResponseParser.saveUsernameFromError(subsonicError, request.url, serverStore)) {
            val retryUrl = configProvider()
                ?.let { SubsonicAuth.rewriteUrl(request.url, it, serverStore) }
            // A null config, or a rewritten URL that still carries token auth, skips the retry, so
            // the stream request is resent at most once here.
            if (retryUrl != null && !SubsonicAuth.hasTokenAuth(retryUrl)) {
                // The first response is closed before proceeding again so its connection is
                // released.
                response.close()
                val retryResponse = fetchWithCoverFallback(chain, request.newBuilder().url(retryUrl).build())
                val retryError = SubsonicResponseParser.extractSubsonicError(retryResponse)
                    ?: return retryResponse
                return subsonicErrorResponse(retryResponse, retryError)
            }
        }

        return subsonicErrorResponse(response, subsonicError)
    }

    // Cover art requests get one retry; a second rejected answer becomes a 502.
    private fun fetchWithCoverFallback(chain: Interceptor.Chain, request: Request): Response {
        val response = chain.proceed(request)
        if (!SubsonicResponseParser.isCoverArtRequest(request.url)) return response

        val decision = RetryPolicy.decide(
            response.code, response.peekContentLength(), attemptCount = 1,
        )
        if (decision == RetryPolicy.RetryDecision.KEEP) return response
        response.close()

        val retry = chain.proceed(request)
        val retryDecision = RetryPolicy.decide(
            retry.code, retry.peekContentLength(), attemptCount = 2,
        )
        return if (retryDecision == RetryPolicy.RetryDecision.KEEP) {
            retry
        } else {
            retry.close()
            retry.newBuilder()
                .code(HttpURLConnection.HTTP_BAD_GATEWAY)
                .message("Empty cover answer")
                .header("X-RenleVo-Empty-Cover", "1")
                .removeHeader("Cache-Control")
                .body(byteArrayOf().toResponseBody(null))
                .build()
        }
    }

    /**
     * A known length is returned as is. For an unknown length (-1), one byte is peeked, giving 0
     * for an empty body and 1 otherwise. A failed peek counts as 1.
     */
    private fun Response.peekContentLength(): Long {
        val responseBody = body ?: return 0L
        val length = responseBody.contentLength()
        if (length >= 0L) return length
        return try { peekBody(1).contentLength() } catch (_: Throwable) { 1L }
    }

    private fun subsonicErrorResponse(
        response: Response,
        subsonicError: SubsonicException.ApiErrorException,
    ): Response {
        // The body is peeked before close so the caller can still read the server's error
        // document, capped at MAX_PEEK_BYTES.
        val bytes = try {
            response.peekBody(SubsonicResponseParser.MAX_PEEK_BYTES).bytes()
        } catch (_: Throwable) {
            byteArrayOf()
        }
        val contentType: MediaType? = response.body?.contentType()
        response.close()
        return response.newBuilder()
            .code(HttpURLConnection.HTTP_UNAUTHORIZED)
            .message("Subsonic error ${subsonicError.code}")
            .header("X-RenleVo-Subsonic-Error", subsonicError.code.toString())
            .body(bytes.toResponseBody(contentType))
            .build()
    }
}
