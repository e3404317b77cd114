package app.renlevo.android.api

import app.renlevo.android.model.ApiErrors

/**
 * Pure error-to-message formatting.
 */
object ErrorMessageFormatter {

    /**
     * Reduce a [Throwable] to a single-line description.
     *
     * For [SubsonicException.ApiErrorException] this is the server message, or the exception
     * message when that is blank. For anything else it is the exception message, or the
     * exception's class name when the message is missing or blank.
     */
    fun describe(e: Throwable): String {
        // An ApiErrorException with a blank server message and no exception message yields an
        // empty string.
        return when (e) {
            is SubsonicException.ApiErrorException -> e.serverMessage.ifBlank { e.message ?: "" }
            else -> e.message?.takeIf { it.isNotBlank() } ?: e::class.java.simpleName
        }
    }

    /**
     * Produces a user-facing error message from any [Throwable].
     *
     * Maps [SubsonicException.ApiErrorException] to a user-facing string via
     * [ApiErrors.messageFor]; unknown codes fall back to [describe].
     * Errors that [NetworkErrorClassifier] recognises show "Couldn't reach the server".
     * All other exceptions use [describe] as a fallback.
     */
    fun describeForUser(e: Throwable): String {
        // Checked before the network check so an error the server reported is never shown as an
        // unreachable server.
        if (e is SubsonicException.ApiErrorException) {
            return ApiErrors.messageFor(e.code, e.serverMessage) ?: describe(e)
        }
        if (NetworkErrorClassifier.isRetryable(e)) {
            // Only errors the classifier treats as retryable get this text; others fall through to
            // describe.
            return "Couldn't reach the server"
        }
        return describe(e)
    }

}
