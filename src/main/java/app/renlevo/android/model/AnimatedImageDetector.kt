/*
 * Decides whether raw bytes hold an animated image by trying header checks in a fixed order:
 * isGif, then isAnimatedWebp, then isPng followed by a chunk walk. isAnimatedWebp returns null
 * when its header does not match, so isAnimated can fall through to the PNG test. findAnimated
 * pulls bytes from lazy sources in order and returns the first payload that isAnimated accepts.
 */
package app.renlevo.android.model

object AnimatedImageDetector {
    private val pngSignature = intArrayOf(137, 80, 78, 71, 13, 10, 26, 10)

    fun isAnimated(bytes: ByteArray): Boolean {
        if (isGif(bytes)) return true
        // Any non-null result, even false, ends the check, so bytes matching this header never
        // reach the PNG test.
        isAnimatedWebp(bytes)?.let { return it }
        if (isPng(bytes)) return hasAnimationChunk(bytes)
        return false
    }

    /**
     * Sources run one at a time, and none runs after a match. A source returning null is skipped.
     * An empty list or no match gives null.
     */
    fun findAnimated(sources: List<() -> ByteArray?>): ByteArray? {
        sources.forEach { source ->
            val bytes = source() ?: return@forEach
            if (isAnimated(bytes)) return bytes
        }
        return null
    }

    /**
     * Masks off sign extension so bytes compare as 0..255; byte -119 becomes 137.
     */
    private fun unsignedByteAt(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xff

    private fun isGif(bytes: ByteArray): Boolean =
        bytes.size >= 6 &&
            unsignedByteAt(bytes, 0) == 0x47 &&
            unsignedByteAt(bytes, 1) == 0x49 &&
            unsignedByteAt(bytes, 2) == 0x46 &&
            unsignedByteAt(bytes, 3) == 0x38 &&
            (unsignedByteAt(bytes, 4) == 0x37 || unsignedByteAt(bytes, 4) == 0x39) &&
            unsignedByteAt(bytes, 5) == 0x61

    // Returns null when the data is not WebP at all.
    private fun isAnimatedWebp(bytes: ByteArray): Boolean? {
        if (
            bytes.size < 12 ||
            unsignedByteAt(bytes, 0) != 0x52 ||
            unsignedByteAt(bytes, 1) != 0x49 ||
            unsignedByteAt(bytes, 2) != 0x46 ||
            unsignedByteAt(bytes, 3) != 0x46 ||
            unsignedByteAt(bytes, 8) != 0x57 ||
            unsignedByteAt(bytes, 9) != 0x45 ||
            unsignedByteAt(bytes, 10) != 0x42 ||
            unsignedByteAt(bytes, 11) != 0x50
        ) return null
        // Requiring 21 bytes keeps index 20 readable. A matching container without this header
        // counts as not animated.
        if (
            bytes.size >= 21 &&
            unsignedByteAt(bytes, 12) == 0x56 &&
            unsignedByteAt(bytes, 13) == 0x50 &&
            unsignedByteAt(bytes, 14) == 0x38 &&
            unsignedByteAt(bytes, 15) == 0x58
        ) {
            // Tests the bit with value 2 in byte 20.
            return (unsignedByteAt(bytes, 20) and 2) != 0
        }
        return false
    }

    private fun isPng(bytes: ByteArray): Boolean =
        bytes.size >= 8 &&
            pngSignature.indices.all { index ->
                unsignedByteAt(bytes, index) == pngSignature[index]
            }

    // Walks the PNG chunks: an acTL chunk before the first IDAT marks an APNG.
    private fun hasAnimationChunk(bytes: ByteArray): Boolean {
        // Starts after the eight signature bytes. Long keeps large chunk lengths from overflowing.
        var offset = 8L
        var count = 0
        // Each step needs 8 readable bytes for length and type. The 256-chunk cap bounds the loop.
        while (offset + 8 <= bytes.size && count < 256) {
            val pos = offset.toInt()
            // Big-endian unsigned 32-bit length.
            val length =
                (unsignedByteAt(bytes, pos).toLong() shl 24) or
                    (unsignedByteAt(bytes, pos + 1).toLong() shl 16) or
                    (unsignedByteAt(bytes, pos + 2).toLong() shl 8) or
                    unsignedByteAt(bytes, pos + 3).toLong()
            val type = String(bytes, pos + 4, 4, Charsets.US_ASCII)
            if (type == "acTL") return true
            if (type == "IDAT") return false
            // Skips 4 length + 4 type + data + 4 trailing bytes; length 13 advances 25. Jumping
            // past the end exits with false.
            offset += 12 + length
            count++
        }
        return false
    }
}
