/*
 * Maps a Subsonic error code and message to display text in two steps. resolve classifies the pair
 * as either a known table entry or the server's own text, and messageFor renders that result as a
 * string. Callers that need to branch on the known code use resolve.
 */
package app.renlevo.android.model

/**
 * Subsonic `error.code` → user-facing text. Known codes use the table text, with `%s` replaced
 * by the server's message; unknown codes fall back to the server's own words, or null if empty.
 */
object ApiErrors {
    /**
     * With only two cases, the when in messageFor covers both kinds plus null without an else
     * branch.
     */
    sealed interface ServerErrorMessage {
        data class ServerWords(val text: String) : ServerErrorMessage
        data class Table(val known: ServerErrorCode, val serverMessage: String) : ServerErrorMessage
    }

    /**
     * Codes should stay unique, since resolve's find returns the first entry in declaration order
     * that matches.
     */
    enum class ServerErrorCode(val code: Int, val english: String) {
        GENERIC(0, "The server reported a generic error: %s"),
        MISSING_PARAMETER(10, "The server said a required parameter was missing: %s"),
        CLIENT_TOO_OLD(20, "RenleVo is too old for this server. Please update RenleVo."),
        SERVER_TOO_OLD(30, "This server is too old for RenleVo. Please update the server."),
        WRONG_CREDENTIALS(40, "Wrong username or password."),
        BOTH_PASSWORD_WAYS_REFUSED(
            41,
            "This server refused both of the ways RenleVo sends a password. If it offers API keys, " +
                "sign in with an API key instead.",
        ),
        AUTH_METHOD(42, "This server requires a different authentication method than RenleVo used."),
        CLIENT_NOT_AUTHORIZED(43, "This client is not authorized to use this part of the server."),
        API_KEY_REFUSED(
            44,
            "The server did not accept this API key. Check that it was copied whole and has not been revoked.",
        ),
        NOT_ALLOWED(50, "Your account is not allowed to do that. An administrator account may be required."),
        SUBSCRIPTION_REQUIRED(60, "The server says a subscription is required for this feature."),
        NOT_FOUND(70, "The server could not find what RenleVo asked for."),
    }

    fun resolve(code: Int, message: String): ServerErrorMessage? {
        // A known code wins even with an empty message, so GENERIC with "" renders "The server
        // reported a generic error: " with nothing after the colon.
        ServerErrorCode.entries.find { it.code == code }?.let {
            return ServerErrorMessage.Table(it, message)
        }
        return if (message.isEmpty()) null else ServerErrorMessage.ServerWords(message)
    }

    /**
     * Entries without %s, such as WRONG_CREDENTIALS (40), drop the server message entirely.
     */
    fun messageFor(code: Int, message: String): String? = when (val resolved = resolve(code, message)) {
        is ServerErrorMessage.Table -> resolved.known.english.replace("%s", resolved.serverMessage)
        is ServerErrorMessage.ServerWords -> resolved.text
        null -> null
    }
}
