/*
 * Decides whether an address string names a private or local host and whether connecting to it is
 * allowed, using its own parsers and no lookups. IPv4 becomes a 32-bit Long and IPv6 16 byte
 * values; normalizeAddress accepts only literals. isAllowedResolved resolves hostnames through the
 * caller, then applies isAllowed.
 */
package app.renlevo.android.model

object IpAddressParser {

    /** True when [address] is IPv4 private, loopback or link-local, IPv6 loopback, ULA or link-local, or an IPv4-mapped private address. */
    fun isPrivateAddress(address: String): Boolean {
        val clean = normalizeAddress(address) ?: return false
        val ipv4 = parseIpv4(clean)
        if (ipv4 != null) return isPrivateIpv4(ipv4)

        val ipv6 = parseIpv6(clean) ?: return false
        if ((0 until 10).all { ipv6[it] == 0 } && (ipv6[10] == 0xff && ipv6[11] == 0xff)) {
            val mapped = parseIpv4(
                "${ipv6[12]}.${ipv6[13]}.${ipv6[14]}.${ipv6[15]}"
            )
            return mapped != null && isPrivateIpv4(mapped)
        }
        // ::1 loopback
        if (ipv6.take(15).all { it == 0 } && ipv6[15] == 1) return true
        // Tailscale IPv6 ULA (fd7a:115c:a1e0::/48)
        if (ipv6[0] == 0xfd && ipv6[1] == 0x7a && ipv6[2] == 0x11 &&
            ipv6[3] == 0x5c && ipv6[4] == 0xa1 && ipv6[5] == 0xe0
        ) return false
        // fc00::/7 ULA — private
        if ((ipv6[0] and 0xfe) == 0xfc) return true
        // fe80::/10 link-local
        if (ipv6[0] == 0xfe && (ipv6[1] and 0xc0) == 0x80) return true
        return false
    }

    /** True when [allowAll] is set, or [ip] is a private address not excluded by the given flags. */
    fun isAllowed(allowAll: Boolean, ip: String?, isTailscaleIp: Boolean?, isTailscalePeer: Boolean?): Boolean {
        // Only an explicit false for isTailscaleIp or an explicit true for isTailscalePeer denies;
        // a private IP with both flags null is allowed.
        if (allowAll) return true
        if (ip == null) return false
        if (!isPrivateAddress(ip)) return false
        if (isTailscaleIp == false) return false
        return isTailscalePeer != true
    }

    /**
     * Like [isAllowed] but resolves hostnames via [resolve] when [address] is not an IP literal.
     * Unresolvable hosts are denied.
     */
    fun isAllowedResolved(
        allowAll: Boolean,
        address: String?,
        resolve: (String) -> String?,
        isTailscaleIp: Boolean?,
        isTailscalePeer: (String) -> Boolean?,
    ): Boolean {
        if (allowAll) return true
        if (address == null) return false
        // A literal is used as normalized, with brackets and zone removed; anything else goes to
        // resolve, and a null from it denies.
        val ip = normalizeAddress(address) ?: resolve(address) ?: return false
        // The peer callback is only asked about addresses that could still pass; otherwise null is
        // passed and the earlier checks decide.
        val peerFlag = if (isPrivateAddress(ip) && isTailscaleIp != false) {
            isTailscalePeer(ip)
        } else {
            null
        }
        return isAllowed(false, ip, isTailscaleIp, peerFlag)
    }

    private fun isPrivateIpv4(ip: Long): Boolean {
        val b0 = (ip shr 24) and 0xff
        val b1 = (ip shr 16) and 0xff
        return when {
            b0 == 10L -> true
            b0 == 172L && b1 in 16..31 -> true
            b0 == 192L && b1 == 168L -> true
            b0 == 169L && b1 == 254L -> true // 169.254.0.0/16
            b0 == 127L -> true // 127.0.0.0/8
            else -> false
        }
    }

    fun normalizeAddress(address: String): String? {
        var s = address.trim()
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length - 1)
        }
        // Drops a zone suffix, so "[fe80::1%wlan0]" becomes "fe80::1".
        s.indexOf('%').takeIf { it >= 0 }?.let { s = s.substring(0, it) }
        if (s.isEmpty()) return null
        if (parseIpv4(s) != null || parseIpv6(s) != null) return s
        return null
    }

    fun parseIpv4(address: String): Long? {
        val parts = address.split('.')
        if (parts.size != 4) return null
        var out = 0L
        for (part in parts) {
            if (part.isEmpty() || part.length > 3) return null
            if (!part.all { it in '0'..'9' }) return null
            if (part.length > 1 && part[0] == '0') return null
            val n = part.toInt()
            if (n > 255) return null
            out = (out shl 8) or n.toLong()
        }
        return out
    }

    fun parseIpv6(address: String): IntArray? {
        if (!address.contains(':')) return null
        val halves = address.split("::")
        if (halves.size > 2) return null
        val left = splitColons(halves[0]) ?: return null
        val right = if (halves.size == 2) splitColons(halves[1]) ?: return null else emptyList()

        val words = ArrayList<Int>()
        if (halves.size == 2) {
            // The left groups are parsed here only to check and count them; after the buffer is
            // cleared they are re-read from their strings below.
            if (!parseGroups(words, left, allowIpv4 = false)) return null
            val leftCount = words.size
            words.clear()
            if (!parseGroups(words, right, allowIpv4 = true)) return null
            val zeros = 8 - leftCount - words.size
            // The gap must stand for at least one zero group: "fe80::1" gets 6, while eight groups
            // around a "::" give 0 and are rejected.
            if (zeros < 1) return null
            val full = ArrayList<Int>(leftCount + zeros + words.size)
            full.addAll(left.map { it.toInt(16) })
            repeat(zeros) { full.add(0) }
            full.addAll(words)
            return toIpv6Bytes(full)
        }

        if (!parseGroups(words, left, allowIpv4 = true)) return null
        if (words.size != 8) return null
        return toIpv6Bytes(words)
    }

    private fun parseGroups(out: MutableList<Int>, groups: List<String>, allowIpv4: Boolean): Boolean {
        groups.forEachIndexed { i, g ->
            if (allowIpv4 && i == groups.lastIndex && g.contains('.')) {
                val v4 = parseIpv4(g) ?: return false
                out.add(((v4 shr 16) and 0xffff).toInt())
                out.add((v4 and 0xffff).toInt())
            } else {
                if (g.length > 4 || g.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return false
                out.add(g.toInt(16))
            }
        }
        return true
    }

    private fun splitColons(s: String): List<String>? {
        if (s.isEmpty()) return emptyList()
        val parts = s.split(':')
        // An empty part, from a leading, trailing or tripled colon, rejects the address; an empty
        // side of "::" is fine.
        if (parts.any { it.isEmpty() }) return null
        return parts
    }

    /**
     * Each 16-bit word becomes its high byte then its low byte, so 0xfe80 gives 0xfe, 0x80.
     */
    private fun toIpv6Bytes(words: List<Int>): IntArray =
        IntArray(16) { i ->
            if (i % 2 == 0) (words[i / 2] ushr 8) and 0xff else words[i / 2] and 0xff
        }
}
