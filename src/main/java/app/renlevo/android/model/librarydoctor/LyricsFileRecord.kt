package app.renlevo.android.model.librarydoctor

/**
 * The record of a `.lrc` file written next to the audio: whether it was created, its
 * byte count and sha-256, and optionally the contents it replaced.
 */
class LyricsFileRecord(
    val created: Boolean,
    val byteCount: Int,
    val sha256: String,
    val previousContents: ByteArray? = null,
) {
    /**
     * previousContents is compared by content; two records without it are equal on the other
     * fields.
     */
    override fun equals(other: Any?): Boolean =
        other is LyricsFileRecord && other.created == created && other.byteCount == byteCount && other.sha256 == sha256 && (
            other.previousContents?.contentEquals(
                previousContents,
            ) ?: (previousContents == null)
        )

    /**
     * contentHashCode keeps the hash in line with the content equality above.
     */
    override fun hashCode(): Int = listOf(created, byteCount, sha256, previousContents?.contentHashCode()).hashCode()

    override fun toString(): String =
        "LibraryDoctorLyricsFileRecord(created=$created, byteCount=$byteCount, " +
            "sha256=$sha256, previousContents=${previousContents?.contentToString()})"

    /**
     * fromChangedBytes sets created to true, so verdictFor treats a replaced file like a created
     * one.
     */
    companion object {
        /** "Record these bytes" — with the given created flag and no previous contents. */
        fun fromBytes(
            bytes: ByteArray,
            created: Boolean,
        ): LyricsFileRecord = LyricsFileRecord(created, bytes.size, LyricsMatcher.sha256Hex(bytes))

        /** "Record these bytes and the contents they replaced" — created true. */
        fun fromChangedBytes(
            current: ByteArray,
            previous: ByteArray,
        ): LyricsFileRecord =
            LyricsFileRecord(
                created = true,
                byteCount = current.size,
                sha256 = LyricsMatcher.sha256Hex(current),
                previousContents = previous,
            )
    }
}
