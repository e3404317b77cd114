package app.renlevo.desktop.licensing

import java.net.InetAddress
import java.security.MessageDigest

/**
 * Stable device fingerprint used to bind a Lemon Squeezy activation to a single install.
 *
 * Computed as SHA-256 over `hostname|user|os`. The fingerprint format is
 * `RenleVo-<12 hex chars>`.
 */
object DeviceFingerprint {
    /**
     * Hashes hostname, user and OS name; by default these are read from the running JVM.
     * Missing values hash as empty strings.
     */
    internal fun computeFingerprint(
        hostname: String? = runCatching { InetAddress.getLocalHost().hostName }.getOrNull(),
        user: String? = System.getProperty("user.name"),
        os: String? = System.getProperty("os.name"),
    ): String {
        // Null fields join as empty strings, so a missing value hashes the same as an empty one.
        val raw = listOf(hostname, user, os).joinToString("|") { it ?: "" }
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Use first 12 hex chars.
        val head =
            digest
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
                .take(12)
        // Twelve hex chars keep 48 of the 256 digest bits; %02x pads each byte to two digits.
        return "RenleVo-$head"
    }
}
