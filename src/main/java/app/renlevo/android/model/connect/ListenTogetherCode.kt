package app.renlevo.android.model.connect

import java.security.SecureRandom

/**
 * The group access code: a 20-byte secret shown as 32 Crockford Base32
 * characters, from which the key and the room tag are derived.
 */
class ListenTogetherCode private constructor(secret: ByteArray) {
    /**
     * Copied so later changes to the caller's array cannot alter text, key, tag or equality.
     */
    private val secret: ByteArray = secret.copyOf()

    /** 32 Crockford Base32 characters. */
    val text: String
        get() = textLazy.value
    private val textLazy = lazy { encodeBase32() }

    /** `XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX`, eight groups of four. */
    fun toGroupedText(): String = text.chunked(4).joinToString("-")

    /** The code as a guest types it, under the host page's QR code: [toGroupedText]. */
    val guestName: String get() = toGroupedText()

    /** Key derived from the secret. */
    val key: ByteArray
        get() = keyLazy.value
    private val keyLazy = lazy { deriveKey() }

    /** Room tag derived from the key. */
    val tag: String
        get() = tagLazy.value
    private val tagLazy = lazy { deriveTag() }

    /**
     * Compares contents, because ByteArray equality alone compares identity.
     */
    override fun equals(other: Any?): Boolean =
        other is ListenTogetherCode && other.secret.contentEquals(secret)

    override fun hashCode(): Int = secret.contentHashCode()

    /**
     * Prints only the tag, never the secret or its text. The first call derives the key and the
     * tag.
     */
    override fun toString(): String = "ListenTogetherCode(tag=$tag)"

    companion object {
        private val random = SecureRandom()

        fun generate(): ListenTogetherCode {
            // 20 bytes are 160 bits, exactly 32 five-bit symbols, so no padding is needed.
            val bytes = ByteArray(20)
            random.nextBytes(bytes)
            return ListenTogetherCode(bytes)
        }

        /**
         * Parses a typed or pasted code. Accepts dashes, whitespace, and
         * lowercase, and maps I/L to 1 and O to 0 the way Crockford specifies.
         * Returns null for anything that is not exactly 32 valid characters.
         */
        fun parse(text: String): ListenTogetherCode? {
            val symbols = ArrayList<Int>(32)
            // Uppercased first, so lowercase i, l and o map like their capitals.
            for (char in text.uppercase()) {
                if (char == '-' || char.isWhitespace()) continue
                val mapped = when (char) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> char
                }
                // Crockford Base32 alphabet
                val value = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".indexOf(mapped)
                if (value < 0) return null
                symbols.add(value)
            }
            // 32 symbols give 160 bits, which fill all 20 bytes with nothing left over.
            if (symbols.size != 32) return null

            val bytes = ByteArray(20)
            var accumulator = 0L
            var bits = 0
            var index = 0
            for (symbol in symbols) {
                accumulator = (accumulator shl 5) or symbol.toLong()
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    // For example, after two symbols bits is 10: the top 8 bits become a byte and
                    // 2 remain.
                    bytes[index++] = ((accumulator ushr bits) and 0xff).toByte()
                    // Masking keeps the accumulator below 13 bits, so the Long never overflows.
                    accumulator = accumulator and ((1L shl bits) - 1)
                }
            }
            return ListenTogetherCode(bytes)
        }

        private fun ListenTogetherCode.encodeBase32(): String {
            val output = StringBuilder()
            var accumulator = 0L
            var bits = 0
            for (byte in secret) {
                // Masked because Byte is signed, so 0xFF would otherwise widen to -1.
                accumulator = (accumulator shl 8) or (byte.toLong() and 0xff)
                bits += 8
                while (bits >= 5) {
                    bits -= 5
                    val symbol = ((accumulator ushr bits) and 0x1f).toInt()
                    output.append("0123456789ABCDEFGHJKMNPQRSTVWXYZ"[symbol])
                }
                accumulator = accumulator and ((1L shl bits) - 1)
            }
            return output.toString()
        }

        private fun ListenTogetherCode.deriveKey(): ByteArray =
            CodeCrypto.deriveKey(secret)

        private fun ListenTogetherCode.deriveTag(): String =
            CodeCrypto.deriveTag(key)
    }
}
