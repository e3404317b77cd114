package app.renlevo.android.model

import java.net.URI
import java.util.Locale

/**
 * Matches the `server` value of a `renlevo:` link against the active server (by id or name) and
 * the saved servers (by address: host, host:port, full URL, or user@host).
 */
object ServerMatcher {

    sealed interface ServerMatch<out T> {
        data object Active : ServerMatch<Nothing>
        data class Saved<T>(val server: T) : ServerMatch<T>
        data object None : ServerMatch<Nothing>
        data class Ambiguous<T>(val servers: List<T>) : ServerMatch<T>
    }

    fun <T> matchServer(
        requested: String,
        servers: List<T>,
        activeId: String?,
        activeName: String?,
        credentialsFor: (T) -> ServerConfig,
    ): ServerMatch<T> {
        val wanted = requested.trim().lowercase(Locale.ROOT)
        if (wanted.isEmpty()) return ServerMatch.None
        if (wanted == activeId?.trim()?.lowercase(Locale.ROOT) || wanted == activeName?.trim()?.lowercase(Locale.ROOT)) {
            return ServerMatch.Active
        }
        val hits = servers.filter { server -> wanted in addressesOf(credentialsFor(server)) }
        return when (hits.size) {
            0 -> ServerMatch.None
            1 -> ServerMatch.Saved(hits.single())
            else -> ServerMatch.Ambiguous(hits)
        }
    }

    /** The forms under which a link may name [config]'s server, lower-cased. */
    private fun addressesOf(config: ServerConfig): Set<String> =
        listOfNotNull(config.baseUrl, config.localUrl).flatMap { url ->
            val trimmed = url.trim().trimEnd('/').lowercase(Locale.ROOT)
            val uri = runCatching { URI(trimmed) }.getOrNull()
            val host = uri?.host
            val hostPort = if (host != null && uri.port >= 0) "$host:${uri.port}" else host
            listOfNotNull(
                trimmed,
                trimmed.substringAfter("://"),
                host,
                hostPort,
                host?.let { "${config.username.lowercase(Locale.ROOT)}@$it" },
            )
        }.toSet()
}
