/*
 * Holds downloaded cover bytes together with a MIME type detected from those bytes and the URL
 * they came from. Instances are built only through create, which returns null when
 * CoverArtFetcher.detectImageMime recognizes no type. Equality and hashing compare the array
 * contents rather than the array reference.
 */
package app.renlevo.android.model.librarydoctor

import java.net.URI

/** An online cover image whose type was detected from its bytes. */
class LibraryDoctorOnlineCover private constructor(
    val data: ByteArray,
    val mimeType: String,
    val sourceUrl: String,
) {
    /**
     * Every type other than image/png gets the .jpg name.
     */
    fun coverFileName(): String = if (mimeType == "image/png") "cover.png" else "cover.jpg"

    /** The source URL's host, or the whole URL when it has none. */
    fun hostOrSourceUrl(): String = runCatching { URI(sourceUrl).host }.getOrNull() ?: sourceUrl

    override fun equals(other: Any?): Boolean =
        other is LibraryDoctorOnlineCover &&
            other.mimeType == mimeType &&
            other.sourceUrl == sourceUrl &&
            other.data.contentEquals(data)

    /**
     * The hash folds in the same three values that equals compares, so equal covers always hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + sourceUrl.hashCode()
        return result
    }

    /**
     * Prints the byte count rather than the bytes themselves.
     */
    override fun toString(): String = "LibraryDoctorOnlineCover($mimeType, ${data.size} bytes, $sourceUrl)"

    companion object {
        fun create(data: ByteArray, sourceUrl: String): LibraryDoctorOnlineCover? =
            CoverArtFetcher.detectImageMime(data)?.let {
                LibraryDoctorOnlineCover(data, it, sourceUrl)
            }
    }
}
