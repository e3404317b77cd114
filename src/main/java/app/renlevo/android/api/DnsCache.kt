package app.renlevo.android.api

import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor

/**
 * In-memory cache of hostname to the IP address last connected to directly.
 */
object DnsCache {

    private val hostCache = ConcurrentHashMap<String, String>()

    /** Stores [address] as the last-known IP for [host] (lowercased). */
    fun cacheAddress(host: String, address: String) {
        // Hostnames are case-insensitive, so the lowercased key lets differently cased URLs share
        // one entry.
        val key = host.lowercase()
        // Blank hosts or addresses are never stored.
        if (key.isNotEmpty() && address.isNotEmpty()) {
            hostCache[key] = address
        }
    }

    /** The last-known IP for [host], or null if none cached. */
    fun getCachedAddress(host: String): String? {
        val key = host.lowercase()
        return if (key.isNotEmpty()) hostCache[key] else null
    }

    /** Empties the cache. */
    fun clearCache() {
        hostCache.clear()
    }

    /**
     * OkHttp interceptor that records host to resolved IP for direct
     * (non-proxied) connections, feeding [cacheAddress]. Failures while
     * recording are ignored.
     */
    fun interceptor(): Interceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        // Recording must not fail the request, so any exception here is swallowed and the response
        // is still returned.
        runCatching {
            val route = chain.connection()?.route()
            // On a proxied route the socket address is the proxy's, not the host's, so only direct
            // routes are cached.
            if (route != null && route.proxy.type() == Proxy.Type.DIRECT) {
                val resolved = route.socketAddress.address?.hostAddress
                if (resolved != null) cacheAddress(chain.request().url.host, resolved)
            }
        }
        response
    }
}
