package app.renlevo.android.model

import java.net.URI

/**
 * Classifies how a server IPv4 address relates to the device's local
 * interface addresses: directly on the server's subnet, away from it with
 * a tunnel interface present, or neither.
 */
object RouteClassifier {

    enum class Route {
        /** A non-tunnel interface lies in the server's subnet. */
        ON_SERVER_SUBNET,
        /** Off the server's subnet, but a tunnel interface is present. */
        AWAY_BEHIND_TUNNEL,
        /** Neither of the above, or the server address could not be parsed. */
        UNKNOWN,
    }

    /** One local interface address and its netmask, both as IPv4 longs. */
    data class InterfaceAddress(
        val name: String,
        val address: Long,
        val netmask: Long,
    ) {
        val isTunnel: Boolean
            get() {
                val n = name.lowercase()
                return n.startsWith("utun") ||
                    n.startsWith("ipsec") ||
                    n.startsWith("ppp") ||
                    n.startsWith("tun") ||
                    n.startsWith("tap") ||
                    n.startsWith("wg")
            }

        val isLoopback: Boolean
            get() = name.lowercase().startsWith("lo")
    }

    fun ipv4ToLong(s: String): Long? {
        val parts = s.split(".")
        if (parts.size != 4) return null
        return parts.fold(0L) { acc, part ->
            if (part.isEmpty() || part.length > 3 || !part.all { it in '0'..'9' }) {
                return null
            }
            val value = part.toLongOrNull() ?: return null
            if (value > 255) return null
            (acc shl 8) or value
        }
    }

    fun classify(serverIp: String, addresses: List<InterfaceAddress>): Route {
        val server = ipv4ToLong(serverIp) ?: return Route.UNKNOWN
        // A zero netmask would mask every address to 0 and match any server, so such entries are
        // dropped along with loopback.
        val usable = addresses.filterNot { it.isLoopback || it.netmask == 0L }
        val lan = usable.filterNot { it.isTunnel }
        // Without a non-tunnel interface the result is UNKNOWN, even when a tunnel is present.
        if (lan.isEmpty()) return Route.UNKNOWN

        return when {
            lan.any { (it.address and it.netmask) == (server and it.netmask) } ->
                Route.ON_SERVER_SUBNET
            usable.any { it.isTunnel } -> Route.AWAY_BEHIND_TUNNEL
            else -> Route.UNKNOWN
        }
    }

    /** Extracts the host from a URL; null when the URL can't be parsed or
     *  has no non-empty host. */
    fun hostOf(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        return uri.host?.takeIf { it.isNotEmpty() }
    }
}
