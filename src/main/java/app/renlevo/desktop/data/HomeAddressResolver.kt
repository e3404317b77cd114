package app.renlevo.desktop.data

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.RouteClassifier
import app.renlevo.android.model.RouteClassifier.InterfaceAddress as InterfaceAddress2
import app.renlevo.android.model.RouteClassifier.Route as RouteKind
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.PreferredOrFallback
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.net.Inet4Address
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit

/**
 * Decides which single address to use for a whole sync: the home/LAN address when it is reachable,
 * the public address otherwise.
 *
 * The home address must actually answer a 1.5s ping rather than merely be configured. The public
 * address is not probed here: when the home one does not answer, the public one is what is left.
 */
class HomeAddressResolver(
    private val baseClient: OkHttpClient,
    private val connectivity: MeteredMonitor,
) {
    data class Resolved(val url: String, val isRemote: Boolean)

    /** The home address if it answers and is legitimately home, otherwise the public address. */
    suspend fun resolve(config: ServerConfig): Resolved {
        val home = config.localUrl
        connectivity.start()
        val metered = connectivity.state.value.allowsStreaming()
        /**
         * The probe runs only after the first check passes, so a failed check costs no network
         * wait.
         */
        val homeReachable = PreferredOrFallback.isPreferredUsable(home, metered) && probeHome(config, home!!)
        // Answering is not enough: a VPN whose range overlaps the home subnet answers there too.
        // Refuse the home address when it demands a route no local interface occupies.
        val roaming = homeReachable && home != null &&
            RouteClassifier.hostOf(home)?.let {
                // If hostOf cannot extract a host, roaming stays false, so an answering home
                // address is kept.
                RouteClassifier.classify(it, localSubnets()) == RouteKind.AWAY_BEHIND_TUNNEL
            } ?: false
        if (roaming) System.err.println(
            "[reachability] the home address answered THROUGH A TUNNEL and no physical interface " +
                "shares its subnet, so this is not home: using the public address",
        )
        val onHome = homeReachable && !roaming
        val chosen = PreferredOrFallback.chooseValue(config.baseUrl, home, metered, onHome)
        /**
         * isRemote is true whenever the chosen URL differs from the home string, even when no home
         * address is set. A public URL equal to the home one counts as not remote.
         */
        return Resolved(chosen, chosen != home)
    }

    /** Whether [base] is reached through a tunnel rather than a local interface; null when that cannot be told. */
    fun isAwayBehindTunnel(base: String): Boolean? =
        when (RouteClassifier.classify(base, localSubnets())) {
            RouteKind.AWAY_BEHIND_TUNNEL -> true
            // Null keeps "cannot tell" apart from "not tunnelled". Every other kind maps to false.
            RouteKind.UNKNOWN -> null
            else -> false
        }

    /** IPv4 subnets of all local interfaces; empty when they cannot be enumerated. */
    private fun localSubnets() =
        runCatching { NetworkInterface.getNetworkInterfaces().asSequence().flatMap(::subnetsOf).toList() }
            .getOrDefault(emptyList())

    private fun subnetsOf(ni: NetworkInterface): Sequence<InterfaceAddress2> =
        ni.interfaceAddresses.asSequence().mapNotNull { toSubnet(ni, it) }

    private fun toSubnet(ni: NetworkInterface, address: InterfaceAddress): InterfaceAddress2? {
        // Addresses that are not IPv4 yield no subnet.
        val inet = address.address as? Inet4Address ?: return null
        val bits = address.networkPrefixLength.toInt()
        // Prefix lengths outside the IPv4 range are dropped rather than masked.
        if (bits !in 0..32) return null
        val ip = RouteClassifier.ipv4ToLong(inet.hostAddress ?: "") ?: return null
        // A /0 has no bits to set, so its mask is empty; the shift is done on Long and cut back to 32 bits.
        val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
        // For a /24, 0xFFFFFFFF shl 8 is 0xFFFFFFFF00, which is cut back to 0xFFFFFF00. An
        // interface with no name is stored with an empty name.
        return InterfaceAddress2(ni.name ?: "", ip, mask)
    }

    /**
     * Success means ping returned without throwing, and its result is not inspected. A timeout or
     * any error counts as unreachable.
     */
    private suspend fun probeHome(config: ServerConfig, base: String): Boolean =
        withTimeoutOrNull(PROBE_TIMEOUT_MS) { runCatching { SubsonicApi(config, probeClient, base).ping() }.isSuccess } ?: false

    // -- the probe client ---------------------------------------------------------------------
    // A client of its own for the probe: one request per host, a fresh connection pool and the
    // probe timeout on every phase.

    private val probeClient: OkHttpClient =
        baseClient.newBuilder()
            .dispatcher(Dispatcher().apply { maxRequestsPerHost = PROBE_CONCURRENCY })
            .connectionPool(ConnectionPool())
            .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()

    private companion object {
        /** Time allowed for the home probe and for each phase of its request. */
        const val PROBE_TIMEOUT_MS = 1_500L

        /** Requests the probe client runs at once against one host. */
        const val PROBE_CONCURRENCY = 1
    }
}
