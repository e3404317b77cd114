package app.renlevo.android.model.librarydoctor

/** Lyrics ready to write into a song's `.lrc` sidecar. */
class LyricsFound(
    val song: DoctorTrack,
    /** The exact text written to the sidecar. */
    val text: String,
    /** True when [text] is the synced lyrics, false for plain lyrics. */
    val synced: Boolean,
    /** Lines with non-empty text. */
    val lineCount: Int,
) {
    /**
     * The full lyrics text is part of the string form.
     */
    override fun toString(): String = "LibraryDoctorLyricsFound(song=$song, text=$text, synced=$synced, lineCount=$lineCount)"

    /**
     * The hash covers the same four fields that equals compares.
     */
    override fun hashCode(): Int =
        ((song.hashCode() * 31 + text.hashCode()) * 31 + synced.hashCode()) * 31 + lineCount.hashCode()

    /**
     * Equal song and reason are not enough; text, synced and lineCount must also agree.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LyricsFound) return false
        if (song != other.song) return false
        if (text != other.text) return false
        if (synced != other.synced) return false
        if (lineCount != other.lineCount) return false
        return true
    }
}
