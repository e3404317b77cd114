package app.renlevo.android.model.json

import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Parsed form of a Send To share link: the username, the server URL fingerprints and the pairing
 * secret. The target key is derived lazily and cached.
 */
class ShareLink private constructor(
    private val username: String,
    /** Hex SHA-256 fingerprints of the normalized, de-duplicated server URLs, in the order given. */
    val fingerprints: List<String>,
    private val secret: String,
) {
    /**
     * Volatile so the unsynchronized fast-path read sees a key published under the lock.
     */
    @Volatile
    private var cachedKey: ByteArray? = null

    /**
     * PBKDF2-HMAC-SHA256(secret, "renlevo-send-to-v1:" + lowercase(username)), one 32-byte block.
     * Synchronized so one caller does the work and the rest reuse it.
     */
    fun deriveKey(): ByteArray = cachedKey ?: synchronized(this) {
        // Re-check under the lock: another caller may have finished deriving while this one
        // waited.
        cachedKey ?: pbkdf2(
            secret = secret,
            salt = "renlevo-send-to-v1:${username.lowercase(Locale.ROOT)}",
        ).also { cachedKey = it }
    }

    companion object {
        /**
         * Build the share link from a session's identity and URL catalogue. Returns null when the
         * trimmed username or the secret is empty.
         */
        fun createLink(
            username: String,
            urls: List<String>,
            secret: String,
        ): ShareLink? {
            val trimmed = username.trim()
            // Checked after trimming, so a whitespace-only username is rejected and the stored
            // name carries no padding.
            if (trimmed.isEmpty() || secret.isEmpty()) return null
            // Unparseable URLs are dropped. Duplicates are removed after normalization, keeping
            // first-seen order, so spellings of one server give one fingerprint.
            val normalized = urls.mapNotNull(::normalizeUrl).distinct()
            val fingerprints = normalized.map { url ->
                toHex(sha256("renlevo-send-to-v1\n${trimmed.lowercase(Locale.ROOT)}\n$url".toByteArray(Charsets.UTF_8)))
            }
            return ShareLink(trimmed, fingerprints, secret)
        }

        /**
         * Canonicalise one server URL so differing spellings of the same server fingerprint the same.
         * Returns host, port and decoded path without the scheme: lowercases the host, drops
         * userinfo, drops the scheme's default port, and drops trailing slashes; the path stays
         * case-sensitive. A URL without a scheme is treated as https. Null when the URL can't be
         * parsed.
         */
        fun normalizeUrl(url: String): String? {
            var input = url.trim().ifEmpty { return null }
            // Without a scheme the URL counts as https, so an explicit :443 is dropped.
            if (!input.contains("://")) input = "https://$input"
            val schemeEnd = input.indexOf("://")
            val scheme = input.substring(0, schemeEnd).lowercase(Locale.ROOT)
            val rest = input.substring(schemeEnd + 3)
            val splitAt = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
            val authority = if (splitAt < 0) rest else rest.substring(0, splitAt)
            // Everything up to the last '@' is treated as userinfo.
            val host = authority.substringAfterLast('@') // drop userinfo
            val path = rest.substring(if (splitAt < 0) rest.length else splitAt)
            val pathEnd = path.indexOfFirst { it == '?' || it == '#' }
            val pathOnly = path.substring(0, if (pathEnd < 0) path.length else pathEnd)
            // A path that fails to decode rejects the whole URL.
            val decodedPath = percentDecode(pathOnly) ?: return null
            val hostname: String
            val port: Int?
            if (host.startsWith("[")) { // bracketed IPv6, e.g. [::1]:8080
                val close = host.indexOf(']')
                if (close < 0) return null
                hostname = host.substring(1, close)
                val tail = host.substring(close + 1)
                port = when {
                    tail.isEmpty() -> null
                    // After the closing bracket only ":port" is allowed. An empty port means none;
                    // a non-numeric port rejects the URL.
                    !tail.startsWith(":") -> return null
                    else -> tail.substring(1).takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: return null }
                }
            } else {
                val colon = host.lastIndexOf(':')
                if (colon >= 0) {
                    hostname = host.substring(0, colon)
                    port = host.substring(colon + 1).takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: return null }
                } else {
                    hostname = host
                    port = null
                }
            }
            if (hostname.isEmpty()) return null
            var authority2 = hostname.lowercase(Locale.ROOT)
            if (port != null && !(scheme == "http" && port == 80) && !(scheme == "https" && port == 443)) {
                authority2 += ":$port"
            }
            // Trailing slashes go after decoding, so a root-only URL yields just the host.
            return authority2 + decodedPath.trimEnd('/')
        }

        /** Single-block PBKDF2-HMAC-SHA256 with the given iteration count. */
        fun pbkdf2(secret: String, salt: String, iterations: Int = 100000): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            mac.update(salt.toByteArray(Charsets.UTF_8))
            // The first round hashes salt followed by block index 1 as four big-endian bytes.
            // HMAC-SHA256 output fixes the key at 32 bytes.
            var u = mac.doFinal(byteArrayOf(0, 0, 0, 1))
            val result = u.clone()
            // Runs iterations - 1 more rounds; iterations of 1 or less return the first round
            // alone.
            for (i in 1 until iterations) {
                u = mac.doFinal(u)
                for (k in u.indices) result[k] = (result[k].toInt() xor u[k].toInt()).toByte()
            }
            return result
        }
    }
}
