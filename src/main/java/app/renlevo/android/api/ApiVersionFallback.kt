package app.renlevo.android.api

/**
 * Which protocol version to retry with when a server refuses the one a request named: codes 20
 * (client too old) and 30 (server too old) carry the server's own version in the envelope.
 */
object ApiVersionFallback {
    /** The server's version, when it differs from [requestedVersion] and [errorCode] is 20 or 30; else null. */
    fun fallbackApiVersionFor(errorCode: Int, serverVersion: String?, requestedVersion: String?): String? {
        if (errorCode != 20 && errorCode != 30) return null
        val offered = serverVersion?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return offered.takeIf { it != requestedVersion }
    }
}
