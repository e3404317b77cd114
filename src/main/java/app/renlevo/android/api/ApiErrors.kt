package app.renlevo.android.api

import app.renlevo.android.model.ResponseSizeLimit

/**
 * Failures of a call to the music server, as the request path raises them. Classifiers
 * (ErrorClassifier, NetworkErrorClassifier, ConnectionErrors) read the type; the server's own
 * code and words ride on [ServerErrorException].
 */
sealed class ApiErrors(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server answered, but the request did not succeed. */
    sealed class RequestFailed(message: String, cause: Throwable? = null) : ApiErrors(message, cause)

    /** A subsonic-response with status "failed": the Subsonic error code and message. */
    class ServerErrorException(val code: Int, val serverMessage: String) :
        RequestFailed("subsonic error $code: $serverMessage") {
        /** Subsonic auth-failure codes 40, 41, 42 and 44. */
        fun isAuthFailure(): Boolean = code == 40 || code == 41 || code == 42 || code == 44
    }

    /** A non-2xx HTTP answer. */
    class HttpStatusException(val code: Int) : RequestFailed("HTTP $code")

    /** A body that is not the JSON the endpoint sends. */
    class ApiException(cause: Throwable? = null) : RequestFailed("unparseable response", cause)

    /** The request never got an answer (DNS, refused, reset, timeout). */
    class NetworkException(cause: Throwable) : ApiErrors("network failure: ${cause.message ?: cause::class.java.simpleName}", cause)

    /** A failed attempt to connect to a server that is being added or switched to. */
    class ConnectionException(cause: Throwable) : ApiErrors(cause.message ?: "connection failed", cause)

    class ResponseTooLargeException(val bytes: Long) : ApiErrors(ResponseSizeLimit.describeTooLarge(bytes))

    class InvalidUrlException(val url: String) :
        ApiErrors("'$url' is not a valid server address. It should look like http://192.168.1.10:4533")
}
