package app.renlevo.desktop

import app.renlevo.android.api.ApiErrors
import app.renlevo.android.api.ConnectionErrors
import java.net.UnknownHostException

/**
 * Turns a failed connection attempt into something a user can act on.
 */
object ConnectionMessages {

    /**
     * Message for a connection that failed. A timeout gets its own wording; otherwise the root
     * cause is read from the exception chain.
     */
    fun describe(error: ApiErrors.ConnectionException): String {
        // Only the type of the classification is used; a timeout returns early with fixed wording.
        if (ConnectionErrors.classify("-", error, 0L) is ConnectionErrors.Attempt.TimedOut) {
            return "That address did not answer. It may be correct and just not reachable from where you are right now."
        }
        // Walk to the deepest cause; its type and message decide the text.
        var root: Throwable = error
        while (true) {
            val cause = root.cause ?: break
            // Stops on a throwable that names itself as its cause, which would otherwise loop
            // forever.
            if (cause === root) break
            root = cause
        }
        // The exception message is shown as the host; a null message leaves empty quotes.
        return if (root is UnknownHostException) {
            "Unable to resolve host \"${root.message ?: ""}\"."
        } else {
            // A missing or blank root message falls back to generic wording.
            root.message?.takeIf { it.isNotBlank() } ?: "Could not reach that server."
        }
    }

    /** Message for an authentication failure code, or null when the code has none. */
    fun authFailureMessage(code: Int): String? = when (code) {
        // Any other code yields null, so callers need their own text.
        41 -> "This server refused both of the ways RenleVo sends a password. If it offers API keys, sign in with an API key instead."
        42 -> "This server requires a different authentication method than RenleVo used."
        44 -> "The server did not accept this API key. Check that it was copied whole and has not been revoked."
        else -> null
    }

    /** Diagnostics block for a failed attempt, by default tagged with this build and the host OS. */
    fun diagnostics(
        message: String,
        serverUrl: String?,
        localUrl: String?,
        appVersion: String = "1.0.95",
        platform: String = "${System.getProperty("os.name") ?: ""} ${System.getProperty("os.version") ?: ""}".trim(),
    ): String = ConnectionErrors.diagnostics(message, serverUrl, localUrl, null, appVersion, platform)

    /** Diagnostics block for a failed attempt, taking the local address from [form]. */
    fun diagnostics(form: PairingFormState, message: String, serverUrl: String?): String =
        diagnostics(message, serverUrl, form.localUrl)

    /** Says which address was tried and how it failed. */
    fun describeAttempt(attempt: ConnectionErrors.Attempt): String = when (attempt) {
        is ConnectionErrors.Attempt.TimedOut ->
            "Tried ${attempt.url}, nothing answered in ${attempt.seconds} seconds."
        is ConnectionErrors.Attempt.Failed ->
            "Tried ${attempt.url} (error ${attempt.code})."
    }
}
