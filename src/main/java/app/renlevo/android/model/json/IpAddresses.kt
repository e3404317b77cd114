/*
 * Decides whether a raw 4- or 16-byte address falls in a local or non-public range. The IPv6 check
 * hands IPv4-mapped addresses to the IPv4 check, so both families share one set of v4 rules.
 */
package app.renlevo.android.model.json

/** Private-range classification for a literal IP address: loopback, link-local, private 10/8, 172.16/12, 192.168/16, ULA fc00::/7, IPv4-mapped v6. */
object IpAddresses {
    fun isPrivateAddress(address: ByteArray): Boolean = when (address.size) {
        4 -> isPrivateIpv4(address)
        16 -> isPrivateIpv6(address)
        else -> false
    }

    fun isPrivateIpv4(b: ByteArray): Boolean {
        if (b.size != 4) return false
        // Bytes are signed, so masking with 0xff is needed: 192 would otherwise read as -64 and
        // miss every case below.
        val a = b[0].toInt() and 0xff
        val c = b[1].toInt() and 0xff
        return when (a) {
            10, 127 -> true
            192 -> c == 168
            172 -> c in 16..31
            169 -> c == 254
            else -> false
        }
    }

    fun isPrivateIpv6(b: ByteArray): Boolean {
        if (b.size != 16) return false
        val v = IntArray(16) { b[it].toInt() and 0xff }
        if (v.dropLast(1).all { it == 0 } && v[15] == 1) return true // ::1
        // This matches a second byte from 0x80 to 0xbf, so fe80 through febf pass.
        if (v[0] == 0xfe && (v[1] and 0xc0) == 0x80) return true     // fe80::/10
        if ((v[0] and 0xfe) == 0xfc) return true                     // fc00::/7 ULA
        if (v.take(10).all { it == 0 } && v[10] == 0xff && v[11] == 0xff) // IPv4-mapped
            return isPrivateIpv4(b.copyOfRange(12, 16))
        return false
    }
}
