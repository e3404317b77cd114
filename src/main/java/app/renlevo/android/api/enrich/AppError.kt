package app.renlevo.android.api.enrich

import java.io.IOException

/** Failures of the calls to the enrichment services; each is an IOException. */
sealed class AppError(message: String, cause: Throwable? = null) : IOException(message, cause) {
    sealed class Network(message: String, cause: Throwable? = null) : AppError(message, cause) {
        /** No answer, or an answer without a body. */
        class Unknown(cause: Throwable? = null) : Network(cause?.message ?: "no answer", cause)

        /** A non-2xx answer; the message is "HTTP <code>". */
        class HttpStatus(val code: Int) : Network("HTTP $code")
    }
}
