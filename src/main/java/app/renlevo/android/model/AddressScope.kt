package app.renlevo.android.model

/**
 * The reachability class of a server base URL, derived from pure string parsing
 * (no DNS). Used by [AddressClassifier.getScopeWarning] to explain why a URL
 * may not be reachable from the current network.
 */
enum class AddressScope {
    /** Globally routable (e.g. a public host name or public IP). */
    PUBLIC,
    /** LAN-only: RFC1918, loopback, link-local, fc00::/7. */
    PRIVATE_LAN,
    /** VPN overlay: *.ts.net (Tailscale/Headscale), CGNAT 100.64.0.0/10. */
    TUNNEL,
    /** Name-only host: *.local (mDNS), .lan, or a bare name with no dot. */
    LOCAL_DOMAIN,
}
