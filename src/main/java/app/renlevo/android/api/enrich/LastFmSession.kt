/*
 * A signed-in user's name paired with the session key for signed calls.
 */
package app.renlevo.android.api.enrich

data class LastFmSession(
    val username: String,
    val sessionKey: String,
)
