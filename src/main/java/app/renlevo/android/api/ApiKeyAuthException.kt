package app.renlevo.android.api

/**
 * Sign-in problems that are about the API key.
 */
sealed class ApiKeyAuthException(message: String) : Exception(message) {

    /**
     * The server accepted the key but did not say which account it belongs to.
     */
    class KeyWithoutAccountException :
        ApiKeyAuthException(
            "The server accepted the API key but did not say which account it belongs to, so " +
                "RenleVo cannot use it. Sign in with your username and password.",
        )

    /** The server does not accept API keys. */
    class ApiKeysUnsupportedException :
        ApiKeyAuthException(
            "This server does not accept API keys. Sign in with your username and password.",
        )
}
