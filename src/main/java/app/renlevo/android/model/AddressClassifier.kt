package app.renlevo.android.model

import java.net.URI

/**
 * Pure, JVM-safe address classifier. Zero Android imports, zero network calls.
 * All logic is string based so it is fully unit-testable on the JVM.
 */
object AddressClassifier {

    /**
     * Extract the host from [url] and classify it into one [AddressScope].
     *
     * Rules:
     *   1. localhost / ::1              -> PRIVATE_LAN
     *   2. IPv6 prefixes (fc, fd, fe8)  -> PRIVATE_LAN
     *   3. CGNAT 100.64.0.0/10          -> TUNNEL
     *   4. IPv4 private ranges          -> PRIVATE_LAN
     *   5. *.ts.net (Tailscale)         -> TUNNEL
     *   6. .local / .internal / .lan / .home / .home.arpa / .intranet / .private suffix -> LOCAL_DOMAIN
     *   7. bare name (no dot)           -> LOCAL_DOMAIN
     *   8. everything else              -> PUBLIC
     *
     * Any parse error defaults to PUBLIC (safe: no false warnings).
     */
    fun classify(url: String): AddressScope {
        // A malformed URL throws and a URL without a host yields null; both end at PUBLIC, so no
        // warning shows.
        val rawHost = runCatching { URI(url).host }.getOrNull()
            ?: return AddressScope.PUBLIC
        // URI.host keeps the brackets of an IPv6 literal, e.g. "[::1]", so they are trimmed before
        // comparing.
        val host = rawHost.lowercase().trim('[', ']')

        if (host == "localhost" || host == "::1") return AddressScope.PRIVATE_LAN

        // The port is not part of host, so a colon here marks an IPv6 literal.
        if (host.contains(":")) {
            return if (host.startsWith("fc") || host.startsWith("fd") || host.startsWith("fe8")) {
                AddressScope.PRIVATE_LAN
            } else AddressScope.PUBLIC
        }

        // IPv4
        val parts = host.split(".").mapNotNull { it.toIntOrNull() }
        // Matching both sizes means exactly four parts that all parse as numbers; "10.0.0.x" fails
        // and falls through to the name checks.
        if (host.split(".").size == 4 && parts.size == 4 && parts.all { it in 0..255 }) {
            if (parts[0] == 100 && parts[1] in 64..127) return AddressScope.TUNNEL
            return when {
                parts[0] == 10 -> AddressScope.PRIVATE_LAN
                parts[0] == 172 && parts[1] in 16..31 -> AddressScope.PRIVATE_LAN
                parts[0] == 192 && parts[1] == 168 -> AddressScope.PRIVATE_LAN
                parts[0] == 127 -> AddressScope.PRIVATE_LAN
                parts[0] == 169 && parts[1] == 254 -> AddressScope.PRIVATE_LAN
                else -> AddressScope.PUBLIC
            }
        }

        // Hostname heuristics
        if (host.endsWith(".ts.net")) return AddressScope.TUNNEL
        if (host.endsWith(".local") || host.endsWith(".internal") || host.endsWith(".lan") ||
            host.endsWith(".home") || host.endsWith(".home.arpa") ||
            host.endsWith(".intranet") || host.endsWith(".private")
        ) return AddressScope.LOCAL_DOMAIN
        // Runs after the suffix checks: "nas" gives LOCAL_DOMAIN, "nas.example" reaches PUBLIC.
        if (!host.contains(".")) return AddressScope.LOCAL_DOMAIN // bare LAN hostname

        return AddressScope.PUBLIC
    }

    /**
     * The user-facing warning for [url], or `null` when no warning should be
     * shown (PUBLIC address, or input that cannot be parsed).
     */
    fun getScopeWarning(url: String): String? = when (classify(url)) {
        AddressScope.PUBLIC ->
            null
        AddressScope.PRIVATE_LAN ->
            "This address only works on your home network. " +
                "On mobile data it cannot be reached."
        AddressScope.TUNNEL ->
            "This address goes through a tunnel. " +
                "Check that your VPN is connected."
        AddressScope.LOCAL_DOMAIN ->
            "This name only resolves on your own network. " +
                "Away from home, use the public address."
    }
}
