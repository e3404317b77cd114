/*
 * Reads the byte length of a cover image and, for PNG or JPEG data as identified by
 * CoverArtFetcher.detectImageMime, its pixel width and height from the header alone. The init
 * block picks the parser by detected type; any other type, or a parser that gives up, leaves both
 * dimensions null. The raw bytes are not kept, and instances compare by type, dimensions and
 * length only.
 */
package app.renlevo.android.model.librarydoctor

class CoverImage(data: ByteArray) {
    private val mimeType: String? = CoverArtFetcher.detectImageMime(data)
    val width: Int?
    val height: Int?
    val size: Int = data.size

    init {
        val dimensions = when (mimeType) {
            "image/png" -> Companion.readPngSize(data)
            "image/jpeg" -> Companion.readJpegSize(data)
            else -> null
        }
        width = dimensions?.first
        height = dimensions?.second
    }

    /**
     * Content is ignored, so two different images with equal type, dimensions and length are
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is CoverImage &&
            other.mimeType == mimeType &&
            other.width == width &&
            other.height == height &&
            other.size == size

    /**
     * Hashes the same four values equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int = listOf(mimeType, width, height, size).hashCode()

    companion object {
        // PNG stores the size in the IHDR chunk, always the very first chunk right after the 8-byte signature.
        fun readPngSize(bs: ByteArray): Pair<Int, Int>? {
            // 24 bytes cover the 8-byte signature, the IHDR length and type, and the two 4-byte
            // dimensions at offsets 16 and 20.
            if (bs.size < 24) return null
            // Bytes 12 to 15 must be the IHDR type; signed comparison works because all four
            // values are below 0x80.
            if (bs[12].toInt() != 0x49 || bs[13].toInt() != 0x48 || bs[14].toInt() != 0x44 || bs[15].toInt() != 0x52) {
                return null
            }
            val width = bs.uint32(16)
            val height = bs.uint32(20)
            // Zero, or a value above Int.MAX_VALUE, is rejected instead of turning negative on
            // toInt.
            if (width <= 0L || height <= 0L || width > 2147483647L || height > 2147483647L) return null
            return Pair(width.toInt(), height.toInt())
        }

        // The size hides in the start-of-frame segment; walk the segments, stopping dead at anything that does not fit.
        fun readJpegSize(bs: ByteArray): Pair<Int, Int>? {
            // Skips the two start-of-image bytes without checking them; each pass needs four bytes
            // for a marker and its length.
            var i = 2
            while (i + 3 < bs.size) {
                // Every segment must start with 0xFF, otherwise the walk has lost its place.
                if (bs.u8(i) != 0xFF) return null
                val marker = bs.u8(i + 1)
                // A repeated 0xFF is fill; step one byte and read the marker again.
                if (marker == 0xFF) {
                    i++
                    continue
                }
                // These markers have no length field, so only their two bytes are skipped.
                if (marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7) {
                    i += 2
                    continue
                }
                // Reaching end of image or start of scan means no frame header came first.
                if (marker == 0xD9 || marker == 0xDA) return null
                // Big-endian length that counts its own two bytes but not the marker.
                val segmentLength = bs.u8(i + 2) shl 8 or bs.u8(i + 3)
                if (segmentLength < 2) return null
                // SOF0 to SOF15, minus C4, C8 and CC, which share the range but are not frame
                // headers.
                if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    // After the length come a precision byte, then height at i+5 and width at i+7,
                    // so i+8 must be in range.
                    if (i + 8 >= bs.size) return null
                    val height = bs.u8(i + 5) shl 8 or bs.u8(i + 6)
                    val width = bs.u8(i + 7) shl 8 or bs.u8(i + 8)
                    return if (width > 0 && height > 0) Pair(width, height) else null
                }
                // Example: a length of 16 at i=2 moves to the next marker at 20.
                i += 2 + segmentLength
            }
            return null
        }

        private fun Byte.u8(): Int = this.toInt() and 0xFF
        private fun ByteArray.u8(i: Int): Int = this[i].u8()
        // Big-endian unsigned read of four bytes, returned as Long so values above Int.MAX_VALUE
        // stay positive.
        private fun ByteArray.uint32(i: Int): Long =
            (this[i].u8().toLong() shl 24) or
                (this[i + 1].u8().toLong() shl 16) or
                (this[i + 2].u8().toLong() shl 8) or
                this[i + 3].u8().toLong()
    }
}
