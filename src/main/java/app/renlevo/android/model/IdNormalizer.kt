package app.renlevo.android.model

import java.security.MessageDigest

/**
 * Normalizes track IDs that may arrive in different formats: 32-char hex,
 * hyphenated UUID, or 22-char Base62. [variants] yields every known form of
 * an ID so that lookups match whichever form was stored.
 */
object IdNormalizer {

    /** All ID variants of every id in [ids]. */
    fun allVariants(ids: Iterable<String>): Set<String> = ids.flatMapTo(HashSet()) { variants(it) }

    /**
     * The original comes first. The derived forms are 22 and 32 chars long, so they can never
     * equal each other, and each is skipped only when it equals the input.
     */
    fun variants(id: String): List<String> = buildList {
        add(id)
        canonicalize(id)?.let { if (it != id) add(it) }
        base62ToHex(id)?.let { if (it != id) add(it) }
    }

    /**
     * Returns the first of [candidates] that equals a variant of [id], or whose
     * own variants contain a variant of [id]; null if none does.
     */
    fun findKnownVariant(id: String, candidates: Iterable<String>): String? {
        val idVariants = variants(id).toSet()
        for (candidate in candidates) {
            if (candidate in idVariants) return candidate
            // This also catches two different spellings of one ID, such as hex and UUID, that
            // canonicalize to the same Base62 form.
            if (variants(candidate).any { it in idVariants }) return candidate
        }
        return null
    }

    fun matchesAnyKnown(candidate: String, known: Set<String>): Boolean =
        findKnownVariant(candidate, known) != null

    /**
     * Returns a 22-char Base62 form for a 32-char hex ID, a hyphenated UUID, or a
     * 22-char Base62 ID whose value exceeds 128 bits. Returns null if the input
     * doesn't look like any of them.
     */
    fun canonicalize(id: String): String? = when (id.length) {
        32 -> hexToBytes(id)?.let(::encodeBase62)
        36 -> {
            // Hyphenated UUID — strip hyphens then decode.
            val hex = id.replace("-", "")
            // The length check alone accepts hyphens anywhere, so the 8-4-4-4-12 grouping is
            // checked too.
            if (hex.length == 32 && id.split("-").map { it.length } == listOf(8, 4, 4, 4, 12)) {
                hexToBytes(hex)?.let(::encodeBase62)
            } else null
        }
        22 -> {
            // Only Base62 IDs whose value needs more than 128 bits are mapped, via the MD5 of the ID.
            val rawBytes = decodeBase62(id)
            // 22 Base62 digits can hold values up to about 2^131, so some do not fit in 16 bytes.
            // Only those get the MD5 form; the rest are covered by base62ToHex, so a 22-char ID
            // yields one form or the other.
            if (rawBytes == null || significantBits(rawBytes) <= 128) null
            else encodeBase62(md5Digest(id))
        }
        else -> null
    }

    /** Decodes a 22-char Base62 ID into 16 bytes shown as lowercase hex; null if it doesn't fit. */
    fun base62ToHex(id: String): String? {
        if (id.length != 22) return null
        val bytes = ByteArray(16)
        for (c in id) {
            val digit = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(c)
            if (digit < 0) return null
            // Multiply the big-endian value by 62 and add the digit.
            var carry = digit
            for (i in bytes.indices.reversed()) {
                val acc = (bytes[i].toInt() and 0xFF) * 62 + carry
                bytes[i] = (acc and 0xFF).toByte()
                carry = acc ushr 8
            }
            // Carry left after the top byte means the value needs more than 128 bits, so there is
            // no hex form.
            if (carry != 0) return null
        }
        return bytes.joinToString("") { toHexByte(it) }
    }

    /** Decodes Base62 into a 20-byte big-endian value; null on an invalid digit or overflow. */
    private fun decodeBase62(str: String): ByteArray? {
        // 20 bytes (160 bits) hold any 22-digit value, so overflow is reached only by longer
        // input.
        val result = ByteArray(20)
        for (c in str) {
            val digit = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(c)
            if (digit < 0) return null
            var carry = digit
            for (i in result.indices.reversed()) {
                val acc = (result[i].toInt() and 0xFF) * 62 + carry
                result[i] = (acc and 0xFF).toByte()
                carry = acc ushr 8
            }
            if (carry != 0) return null
        }
        return result
    }

    /** Number of significant bits (i.e. position of the highest set bit). */
    private fun significantBits(bytes: ByteArray): Int {
        val firstNonZero = bytes.indexOfFirst { it.toInt() != 0 }
        if (firstNonZero == -1) return 0
        val topByte = bytes[firstNonZero].toInt() and 0xFF
        // Example: [0x00, 0x01, 0xFF] gives (3 - 1 - 1) * 8 + 1 = 9.
        return (bytes.size - firstNonZero - 1) * 8 + (32 - Integer.numberOfLeadingZeros(topByte))
    }

    private fun md5Digest(input: String): ByteArray =
        MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.US_ASCII))

    private fun hexToBytes(hex: String): ByteArray? {
        if (hex.length != 32) return null
        val out = ByteArray(16)
        for (i in 0 until 16) {
            // Character.digit accepts both cases, so upper- and lowercase hex decode to the same
            // bytes.
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    private fun toHexByte(b: Byte): String = "%02x".format(b.toInt() and 0xFF)

    private fun encodeBase62(bytes: ByteArray): String {
        val alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val digits = StringBuilder()
        var value = bytes.map { it.toInt() and 0xFF }
        // Repeated division by 62 yields digits least significant first, hence the reverse below.
        // All-zero input gives "" and pads to 22 zeros.
        while (value.any { it != 0 }) {
            var rem = 0
            val next = ArrayList<Int>(value.size)
            for (b in value) {
                val cur = (rem shl 8) or b
                next.add(cur / 62)
                rem = cur % 62
            }
            digits.append(alphabet[rem])
            value = next
        }
        val s = digits.reverse().toString()
        val pad = maxOf(0, 22 - s.length)
        // 16 bytes never need more than 22 digits. Larger values come out longer and are not
        // truncated.
        return "0".repeat(pad) + s
    }
}
