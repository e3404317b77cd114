package app.renlevo.android.api

import app.renlevo.android.model.ResponseSizeLimit

/**
 * Typed errors raised by the Subsonic client. [ApiErrorException] carries the
 * numeric Subsonic error code.
 */
sealed class SubsonicException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** A `subsonic-response` envelope reporting a non-`ok` status. */
    class ApiErrorException(val code: Int, val serverMessage: String) :
        SubsonicException("subsonic error $code: $serverMessage") {
        /** Subsonic auth-failure codes 40, 41, 42 and 44. */
        val isAuthFailure: Boolean get() = code == 40 || code == 41 || code == 42 || code == 44
    }
    /**
     * Carries the raw HTTP status code for callers to inspect.
     */
    class HttpStatusException(val statusCode: Int) : SubsonicException("HTTP $statusCode")
    class NetworkException(cause: Throwable) : SubsonicException("network failure", cause)
    class ParseException(cause: Throwable? = null) : SubsonicException("unparseable response", cause)
    /**
     * The message echoes the rejected input as given.
     */
    class InvalidUrlException(url: String) :
        SubsonicException("'$url' is not a valid server address. It should look like http://192.168.1.10:4533")
    /**
     * [maxBytes] is kept for callers; the message text comes from ResponseSizeLimit.
     */
    class ResponseTooLargeException(val maxBytes: Long) :
        SubsonicException(ResponseSizeLimit.describeTooLarge(maxBytes))
}
