package app.renlevo.android.model.offline

/**
 * Deterministic 64-bit FNV-1a hasher.
 */
object Fnv1aHasher {

    /** Core 64-bit FNV-1a over [bytes], continuing from [seed] (default: the FNV-1a 64-bit offset basis). */
    fun fnv1a(bytes: ByteArray, seed: Long = -3750763034362895579L): Long {
        var hash = seed
        for (byte in bytes) {
            // The 0xFF mask stops negative bytes (non-ASCII UTF-8) from sign-extending into the
            // high bits.
            hash = hash xor (byte.toLong() and 0xFF)
            // Long overflow wraps modulo 2^64, which is the arithmetic FNV uses.
            hash *= 1099511628211L
        }
        return hash
    }

    /** Lowercase hex of the FNV-1a of the UTF-8 bytes of [text] (default seed). */
    fun hexDigest(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Unsigned hex has no minus sign and drops leading zeros, so the result has at most 16
        // characters.
        return java.lang.Long.toUnsignedString(fnv1a(bytes), 16)
    }

    /** FNV-1a over [data], seeded with the FNV-1a of [key]. */
    fun hashWithKey(key: String, data: String): Long {
        val dataBytes = data.toByteArray(Charsets.UTF_8)
        // Seeding continues the stream with no separator, so ("ab", "c") hashes the same as ("a",
        // "bc").
        val seed = fnv1a(key.toByteArray(Charsets.UTF_8))
        return fnv1a(dataBytes, seed)
    }

    /** Keyed hash over `number|first|second`. */
    fun hashFields(key: String, number: Int, first: String, second: String): Long =
        hashWithKey(key, "$number|$first|$second")

    /** Keyed hash over `number|first|second`. */
    fun hashFieldsWithTag(key: String, number: Int, first: String, second: String): Long =
        hashWithKey(key, "$number|$first|$second")

    /** Keyed hash over `number|first|second`. */
    fun hashFieldsWithScope(key: String, number: Int, first: String, second: String): Long =
        hashWithKey(key, "$number|$first|$second")

    /**
     * Joins hash-input parts with `|` as a leading and trailing delimiter;
     * the empty list yields the empty string.
     */
    fun joinWithPipes(parts: List<String>): String {
        // The empty list gives "" while listOf("") gives "||", so the two inputs stay distinct.
        if (parts.isEmpty()) return ""
        return parts.joinToString("|", prefix = "|", postfix = "|")
    }
}
