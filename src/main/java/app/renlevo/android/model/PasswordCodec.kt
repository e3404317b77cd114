package app.renlevo.android.model

/**
 * The stored credential of a server is either a password or an API key; an API key is kept in
 * the same field behind [API_KEY_PREFIX], so one field serves both ways of signing in.
 */
object PasswordCodec {
    const val API_KEY_PREFIX = "apikey:"

    /** The stored form of [apiKey] (trimmed). */
    fun encode(apiKey: String): String = API_KEY_PREFIX + apiKey.trim()

    fun isApiKey(password: String?): Boolean = password?.startsWith(API_KEY_PREFIX) == true

    /** The API key a stored credential holds, or null when it holds a password. */
    fun extractApiKey(password: String?): String? =
        password?.takeIf { isApiKey(it) }?.removePrefix(API_KEY_PREFIX)

    /** No password and no key. */
    fun isUnset(password: String?): Boolean = password.isNullOrEmpty() || password == API_KEY_PREFIX
}
