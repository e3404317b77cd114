/*
 * Holds a song with the lookup outcome that left it without lyrics, treating two instances as
 * equal when both song and reason are equal.
 */
package app.renlevo.android.model.librarydoctor

/** A song left without lyrics, with the reason. */
class LyricsLeftOut(
    val song: DoctorTrack,
    val reason: LyricsLookupOutcome,
) {
    override fun toString(): String = "LibraryDoctorLyricsLeftOut(song=$song, reason=$reason)"

    /**
     * Built only from the two fields that equals compares, so equal instances always hash alike.
     */
    override fun hashCode(): Int = song.hashCode() * 31 + reason.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LyricsLeftOut) return false
        if (song != other.song) return false
        if (reason != other.reason) return false
        return true
    }
}
